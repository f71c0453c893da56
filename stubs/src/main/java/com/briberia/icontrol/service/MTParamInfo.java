// Stand-in for the platform's MTParamInfo: the title (and colour) of a plain parameter.
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTParamInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	/** Red, green and blue, or null for the default colour. */
	public int[] color;

	public MTParamInfo() {
	}

	public MTParamInfo(String name) {
		this.name = name;
	}
}
