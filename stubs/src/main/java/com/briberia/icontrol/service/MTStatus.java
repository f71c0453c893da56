// Stand-in for the platform's MTStatus: one state of a status parameter, with its severity level
// (-1 none, 0 off, 1 ok, 2 warning, 3 error).
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	public String label;
	public Object image;
	/** The short text shown beside the state, or null. */
	public String text;
	public int level;

	public MTStatus(String label, Object image, int level) {
		this(label, image, null, level);
	}

	public MTStatus(String label, Object image, String text, int level) {
		this.label = label;
		this.image = image;
		this.text = text;
		this.level = level;
	}

	public String toString() {
		return label;
	}
}
