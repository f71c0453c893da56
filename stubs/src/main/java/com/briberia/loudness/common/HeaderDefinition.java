// Stand-in for the platform's HeaderDefinition: one named definition line of a loudness log header.
package com.briberia.loudness.common;

public class HeaderDefinition {
	private final String name;
	private final String definition;

	public HeaderDefinition(String name, String definition) {
		this.name = name;
		this.definition = definition;
	}

	public String getName() {
		return name;
	}

	public String getDefinition() {
		return definition;
	}

	/** The header line: "name: definition". */
	public String toLogString() {
		return name + ": " + definition;
	}

	public String toString() {
		return toLogString();
	}
}
