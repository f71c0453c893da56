// Stand-in for the platform's IC_StringKeys: parameter keys shared by the services and their panels.
package com.briberia.icontrol.service;

public class IC_StringKeys {
	/** The keys of the four meter (RALM) choices. */
	public static final String[] METER_ENABLED = { "aMeterEnabled0", "aMeterEnabled1", "aMeterEnabled2", "aMeterEnabled3" };
	/** Their info keys. */
	public static final String[] METER_ENABLED_INFO = { "aMeterEnabled0_INFO", "aMeterEnabled1_INFO", "aMeterEnabled2_INFO",
			"aMeterEnabled3_INFO" };
}
