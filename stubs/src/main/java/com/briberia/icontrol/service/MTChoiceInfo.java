// Stand-in for the platform's MTChoiceInfo: the title and choices of a choice parameter.
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTChoiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public MTChoice[] choices;
	public boolean isActive = true;
}
