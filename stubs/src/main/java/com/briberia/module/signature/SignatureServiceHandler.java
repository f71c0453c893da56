// Stand-in for the platform's SignatureServiceHandler: keeps each published feed's label, formats and latest signature data, and answers SignatureCommands.
package com.briberia.module.signature;

import com.briberia.icontrol.service.SignatureCommand;
import com.briberia.module.signature.interfaces.SignatureServiceHandlerOwner;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class SignatureServiceHandler {
	private static final Logger log = Logger.getLogger(SignatureServiceHandler.class);

	/** The latest descriptor data of one feed, as setDescriptorData got it. */
	public static class Descriptor {
		public final int[] channels;
		public final byte[][] data;
		public final long timestamp;
		public final long[] timestamps;
		public final int sequenceNumber;

		Descriptor(int[] channels, byte[][] data, long timestamp, long[] timestamps, int sequenceNumber) {
			this.channels = channels;
			this.data = data;
			this.timestamp = timestamp;
			this.timestamps = timestamps;
			this.sequenceNumber = sequenceNumber;
		}

		public String toString() {
			return "channels " + Arrays.toString(channels) + " data " + Arrays.deepToString(data) + " at "
					+ Arrays.toString(timestamps) + " seq " + sequenceNumber;
		}
	}

	private static class Feed {
		String label;
		int[] formats;
		int[] resets;
		Descriptor descriptor;
		int lostPackets;
	}

	private final String token;
	private final String cardName;
	private Feed[] feeds;

	public SignatureServiceHandler(SignatureServiceHandlerOwner owner, String token, String cardName, int feedsCount) {
		this.token = token;
		this.cardName = cardName;
		feeds = new Feed[feedsCount];
	}

	/** The feed, once it has a label; null for any other index. */
	private synchronized Feed feed(int feed) {
		return feeds != null && feed >= 0 && feed < feeds.length ? feeds[feed] : null;
	}

	/** Names the feed and gives it channelCount channels (formats and resets start at 0). */
	public synchronized void setFeedInfo(int feed, String label, int channelCount) {
		if (feeds == null || feed < 0 || feed >= feeds.length)
			throw new IllegalArgumentException("feed=" + feed);
		Feed f = new Feed();
		f.label = label;
		f.formats = new int[channelCount];
		f.resets = new int[channelCount];
		feeds[feed] = f;
		log.info("[setFeedInfo] " + cardName + " (" + token + ") feed " + feed + ": " + label + ", " + channelCount + " channels");
	}

	public void setDescriptorFormat(int feed, int channel, int format) {
		Feed f = feed(feed);
		if (f != null)
			f.formats[channel] = format;
	}

	public void setDescriptorData(int feed, int[] channels, byte[][] data, long timestamp, long[] timestamps, int sequenceNumber) {
		Feed f = feed(feed);
		if (f != null)
			f.descriptor = new Descriptor(channels, data, timestamp, timestamps, sequenceNumber);
	}

	public void packetLost(int feed) {
		Feed f = feed(feed);
		if (f != null)
			f.lostPackets++;
	}

	/** The subscribers of the feed's channel are told that its stream starts again. */
	public void notifySubscriberReset(int feed, int channel) {
		Feed f = feed(feed);
		if (f != null && channel >= 0 && channel < f.resets.length)
			f.resets[channel]++;
	}

	/** The answer from the feed's state: a String, an Integer or a Descriptor; null for an unknown feed. */
	public Object processSignatureCommand(SignatureCommand command) {
		Feed f = feed(command.getFeed());
		if (f == null)
			return null;
		switch (command.getType()) {
		case LABEL:
			return f.label;
		case CHANNEL_COUNT:
			return f.formats.length;
		case FORMAT:
			return f.formats[command.getChannel()];
		case DESCRIPTOR:
			return f.descriptor;
		case LOST_PACKETS:
			return f.lostPackets;
		case RESETS:
			return f.resets[command.getChannel()];
		default:
			return null;
		}
	}

	/** Drops every feed; the handler answers nothing after this. */
	public synchronized void cleanUp() {
		feeds = null;
	}
}
