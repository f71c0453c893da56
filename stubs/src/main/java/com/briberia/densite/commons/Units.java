// Stand-in for the platform's Units: the units of measure, each with the label shown beside a value.
package com.briberia.densite.commons;

public enum Units {
	MICROSEC("µs"),
	LINES("lines");

	private final String label;

	Units(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
