// Stand-in for the platform's MTStatusInfo: the title and states of a status parameter.
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTStatusInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public MTStatus[] status;

	public MTStatusInfo() {
	}

	public MTStatusInfo(String name, MTStatus[] status) {
		this.name = name;
		this.status = status;
	}
}
