// Stand-in for the platform's Common_3901StaticParameters: infos shared by the services of the 3901 family.
package com.briberia.densite.card.MuxDemux3XX1.service;

import com.briberia.icontrol.service.MTStatus;

public class Common_3901StaticParameters {
	/** The two states of an off (0) / on (1) status. */
	public static final MTStatus[] onOffStatus = { new MTStatus("Off", null, 0), new MTStatus("On", null, 1) };
}
