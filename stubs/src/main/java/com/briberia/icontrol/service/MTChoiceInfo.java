// Stand-in for the platform's MTChoiceInfo: the title (and colour) and choices of a choice parameter.
package com.briberia.icontrol.service;

public class MTChoiceInfo extends MTParamInfo {
	private static final long serialVersionUID = 1L;

	public MTChoice[] choices;
	public boolean isActive = true;
}
