// Stand-in for the platform's GenericParamClass: the base of a class of parameters whose setters a card
// service calls by name.
package com.briberia.module.api;

import java.lang.reflect.Method;
import java.util.Map;

public class GenericParamClass implements GenericParamInterface {
	/**
	 * Puts under key, in handlers, the public method methodName (with those parameter types) of this
	 * object's class.
	 */
	protected void registerHandler2(Map<String, Method> handlers, String key, String methodName, Class<?>[] params)
			throws NoSuchMethodException {
		handlers.put(key, getClass().getMethod(methodName, params));
	}
}
