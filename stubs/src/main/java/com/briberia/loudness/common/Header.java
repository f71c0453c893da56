// Stand-in for the platform's Header: the types used in a loudness log header.
package com.briberia.loudness.common;

public class Header {
	/** How the card counts its timestamps; its number is the one the card sends. */
	public enum TimestampMode {
		/** Units of 10 ms. */
		TEN_MILLISECONDS(3),
		UNKNOWN(-1);

		private final int code;

		private TimestampMode(int code) {
			this.code = code;
		}

		public int toInt() {
			return code;
		}

		/** The mode with that number, or UNKNOWN. */
		public static TimestampMode fromInt(int code) {
			for (TimestampMode mode : values()) {
				if (mode.code == code)
					return mode;
			}
			return UNKNOWN;
		}
	}
}
