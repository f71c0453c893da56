// Stand-in for the platform's SignatureCommand: a query put to a signature service handler.
package com.briberia.icontrol.service;

import java.io.Serializable;

public class SignatureCommand implements Serializable {
	private static final long serialVersionUID = 1L;

	/** What a command asks of one feed (and, for FORMAT and RESETS, of one of its channels). */
	public enum Type {
		LABEL, CHANNEL_COUNT, FORMAT, DESCRIPTOR, LOST_PACKETS, RESETS
	}

	private final Type type;
	private final int feed;
	private final int channel;

	public SignatureCommand(Type type, int feed, int channel) {
		this.type = type;
		this.feed = feed;
		this.channel = channel;
	}

	public Type getType() {
		return type;
	}

	public int getFeed() {
		return feed;
	}

	public int getChannel() {
		return channel;
	}

	public String toString() {
		return type + " feed " + feed + " channel " + channel;
	}
}
