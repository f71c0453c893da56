// Stand-in for the platform's LEX: the shared label tables of the services. Only the entries that the
// project reads are filled.
package com.briberia.icontrol.service;

public class LEX {
	public static final String[] GenericKeys = new String[76];
	public static final String[] GenericTitles = new String[32];

	static {
		GenericKeys[19] = "Off";
		GenericKeys[75] = "On";
		GenericTitles[31] = "Rear Type";
	}
}
