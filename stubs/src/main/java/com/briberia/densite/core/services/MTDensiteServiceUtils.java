// Stand-in for the platform's MTDensiteServiceUtils: helpers of the card services.
package com.briberia.densite.core.services;

import java.util.ArrayList;
import java.util.List;

public class MTDensiteServiceUtils {
	/** The classes of first, then those of second that first does not hold (either may be null). */
	public static Class<?>[] mergeClasses(Class<?>[] first, Class<?>[] second) {
		List<Class<?>> merged = new ArrayList<Class<?>>();
		for (Class<?>[] classes : new Class<?>[][] { first, second }) {
			if (classes == null)
				continue;
			for (Class<?> c : classes) {
				if (!merged.contains(c))
					merged.add(c);
			}
		}
		return merged.toArray(new Class<?>[merged.size()]);
	}
}
