// Stand-in for the platform's ServiceConstants: parameters shared by the services.
package com.briberia.icontrol.service.cardcontrol;

import com.briberia.icontrol.service.MTParameter;

public class ServiceConstants {
	/** IntegerParams[n] carries the integer n, for the small values that services send often. */
	public static final MTParameter[] IntegerParams = new MTParameter[256];

	static {
		for (int i = 0; i < IntegerParams.length; i++)
			IntegerParams[i] = new MTParameter(i);
	}
}
