// Stand-in for the platform's MTChoice: one entry of a choice list.
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTChoice implements Serializable {
	private static final long serialVersionUID = 1L;

	public String label;
	/** The text shown by remote control panels, or null to show label. */
	public String remoteLabel;
	public Object image;
	public boolean enabled = true;

	public MTChoice(String label) {
		this.label = label;
	}

	public MTChoice(String label, Object image, boolean enabled) {
		this.label = label;
		this.image = image;
		this.enabled = enabled;
	}

	public MTChoice(String label, Object image, String remoteLabel, boolean enabled) {
		this(label, image, enabled);
		this.remoteLabel = remoteLabel;
	}

	public String toString() {
		return label;
	}
}
