// Stand-in for the platform's LoudnessMode: the loudness meter mode named in a log header.
package com.briberia.loudness.common;

public enum LoudnessMode {
	EBU_G8("EBU G8"),
	EBU_G10("EBU G10"),
	A85_1770_1("A85 1770-1"),
	A85_1770_2("A85 1770-2"),
	ARIB_TR_B32("ARIB TR-B32"),
	CUSTOM("CUSTOM"),
	UNKNOWN("UNKNOWN");

	private final String text;

	private LoudnessMode(String text) {
		this.text = text;
	}

	/** The mode of a meter-mode text, or UNKNOWN. */
	public static LoudnessMode parse(String text) {
		for (LoudnessMode mode : values()) {
			if (mode.text.equals(text))
				return mode;
		}
		return UNKNOWN;
	}

	public String toString() {
		return text;
	}
}
