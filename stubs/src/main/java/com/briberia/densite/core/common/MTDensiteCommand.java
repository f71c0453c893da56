// Stand-in for the platform's MTDensiteCommand: one message to or from a card.
package com.briberia.densite.core.common;

import java.io.Serializable;

public class MTDensiteCommand implements Serializable {
	private static final long serialVersionUID = 1L;

	public int opcode;
	/** The bytes on the wire: the opcode's two bytes, high first, then the arguments. */
	public byte[] message;
	public int commandType;

	public String toString() {
		return toString(opcode, message);
	}

	/** The opcode and the message bytes, for the logs: "4230: [16, -122, 3]". */
	public static String toString(int opcode, byte[] message) {
		return opcode + ": " + java.util.Arrays.toString(message);
	}
}
