// Stand-in for the platform's DensiteByteParser: the byte helpers of the card protocol.
package com.briberia.icontrol.service.cardcontrol;

public class DensiteByteParser {
	/** The value that getNewIntVal gives when there is nothing to send. */
	public static final int NO_VALUE = Integer.MAX_VALUE;

	/** Unsigned 16 bits from a high and a low byte. */
	public static int twoBytesToInt(byte hi, byte lo) {
		return ((hi & 0xff) << 8) | (lo & 0xff);
	}

	/** The same as twoBytesToInt. */
	public static int get2BytesVal(byte hi, byte lo) {
		return twoBytesToInt(hi, lo);
	}

	/** Two bytes, high first. */
	public static byte[] set2BytesVal(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/** Four bytes from offset, high first. */
	public static int byteArrayToInt(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
				| ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
	}

	/** b with its bit at position set when bitValue is not 0, cleared otherwise. */
	public static byte insertBitInByte(byte b, int bitValue, int position) {
		return (byte) (bitValue != 0 ? b | (1 << position) : b & ~(1 << position));
	}

	/**
	 * The value that a client's request asks for: value itself for a "SET" that lies in [min, max],
	 * NO_VALUE (nothing to send) for any other request or value. current is the value the card has now.
	 */
	public static int getNewIntVal(String type, int value, int current, int min, int max) {
		if (!"SET".equals(type) || value < min || value > max)
			return NO_VALUE;
		return value;
	}

	/** The same, for a value that is an Integer (any other object is nothing to send). */
	public static int getNewIntVal(String type, Object value, int current, int min, int max) {
		if (!(value instanceof Integer))
			return NO_VALUE;
		return getNewIntVal(type, ((Integer) value).intValue(), current, min, max);
	}
}
