/*
 * Exercises FingerprintFeature through a stub card service that supplies the two-byte opcodes for
 * reading, writing and resetting the lipsync configuration, and records each card write and each
 * value published to clients. Each test gets a fresh Card and a feature configured for three feeds
 * of 17 channels with a simulated output. report builds the 11-byte configuration report that
 * configChanged parses. The tests cover config reports reaching clients, client SETs encoded as
 * card messages, formats and inputs reaching the signature handler, packet timing and loss
 * counting, and thumbnails and labels.
 */
package com.briberia.feature.fingerprint.common;

import static org.junit.Assert.*;

import com.briberia.feature.api.ServiceFeaturesContainer;
import com.briberia.feature.fingerprint.common.FingerprintFeature.NeededOpcodes;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.SignatureCommand;
import com.briberia.icontrol.service.SignatureCommand.Type;
import com.briberia.module.signature.SignatureServiceHandler.Descriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class FingerprintFeatureTest {
	/** The card service: it keeps the three opcodes and records what goes to the card and the clients. */
	static class Card implements ServiceFeaturesContainer {
		/**
		 * Each card message in the tests starts with one of these two-byte prefixes, such as 0x10
		 * 0x02 for a configuration write.
		 */
		final Map<NeededOpcodes, byte[]> opcodes = new EnumMap<NeededOpcodes, byte[]>(NeededOpcodes.class);
		/**
		 * cardKeys and cardMsgs grow together, so index i in both describes the same write.
		 */
		final List<String> cardKeys = new ArrayList<String>();
		final List<byte[]> cardMsgs = new ArrayList<byte[]>();
		/**
		 * Keeps only the MTParameter's value in publish order; a second publish of the same path
		 * overwrites the first.
		 */
		final Map<String, Object> clients = new LinkedHashMap<String, Object>();

		Card() {
			opcodes.put(NeededOpcodes.GET_LIPSYNC_CONFIG, new byte[] { 0x10, 0x01 });
			opcodes.put(NeededOpcodes.SET_LIPSYNC_CONFIG, new byte[] { 0x10, 0x02 });
			opcodes.put(NeededOpcodes.SET_LIPSYNC_WINDOW_DEFAULT, new byte[] { 0x10, 0x03 });
		}

		public void sendMessageToCard(String type, boolean sleep, byte[] params) {
			cardKeys.add(type);
			cardMsgs.add(params);
		}

		public Map<?, byte[]> getOpcodes() {
			return opcodes;
		}

		public boolean isServiceInitialized() {
			return true;
		}

		public void sendToClients(String statePath, MTParameter param) {
			clients.put(statePath, param.getValue());
		}

		/**
		 * Throws if nothing has been sent yet.
		 */
		byte[] lastMsg() {
			return cardMsgs.get(cardMsgs.size() - 1);
		}
	}

	private Card card;
	private FingerprintFeature feature;

	/** Two inputs and a simulated output, 17 channels per feed (video and 16 audio). */
	static FingerprintFeature.Configuration config(boolean customFeeds) {
		// Three feeds means two inputs plus the output, keyed as feeds 0-2 and named with suffixes
		// 1-3; customFeeds decides whether feed names reach clients.
		FingerprintFeature.Configuration c = new FingerprintFeature.Configuration();
		c.setVersion(1);
		c.setCardName("AMX-3981");
		c.setCardToken("S1");
		c.setFeedsCount(3);
		c.setChannelsPerFeed(17);
		c.setSimOutput(true);
		c.setCustomFeeds(customFeeds);
		return c;
	}

	/** Card report: enabled, feed, video bit, audio 9-16, audio 1-8, zone. */
	static byte[] report(int feed, int audioHi, int audioLo, int startPixel, int stopPixel, int startLine, int stopLine) {
		// Example: report(1, 0, 0, 0, 719, 1, 480) gives a header of 0x80 | 0x10 = 0x90, then 719
		// as 0x02 0xCF and 480 as 0x01 0xE0. Bit 0 of the header is left clear and a test ORs it
		// in.
		return new byte[] { (byte) (0x80 | feed << 4), (byte) audioHi, (byte) audioLo, (byte) (startPixel >> 8),
				(byte) startPixel, (byte) (stopPixel >> 8), (byte) stopPixel, (byte) (startLine >> 8), (byte) startLine,
				(byte) (stopLine >> 8), (byte) stopLine };
	}

	private Object ask(Type type, int feed, int channel) {
		// Queries the feature as the signature handler would, by type, feed and channel.
		return feature.getParameter(new SignatureCommand(type, feed, channel));
	}

	@Before
	public void setUp() {
		card = new Card();
		feature = new FingerprintFeature(card, config(false));
	}

	@Test
	public void configReportReachesClientsAndAppliesQueuedChannels() {
		boolean[] queued = new boolean[17];
		queued[2] = true; // audio channel 2
		// Channels queued for feed 1 before any report for it send nothing to the card.
		feature.setActiveChannels(1, queued);
		assertTrue(card.cardMsgs.isEmpty());

		// Audio byte 0x01 is bit 0 of channels 9-16, so channel 9; 0x05 is bits 0 and 2 of
		// channels 1-8, so channels 1 and 3, and channel 2 stays unpublished.
		assertTrue(feature.configChanged(report(0, 0x01, 0x05, 100, 500, 10, 200)));
		assertEquals(1, card.clients.get("dLipsyncMode"));
		assertEquals(true, card.clients.get("dLipsync1Aud1RemoteE"));
		assertEquals(true, card.clients.get("dLipsync1Aud3RemoteE"));
		assertEquals(true, card.clients.get("dLipsync1Aud9RemoteE"));
		assertFalse(card.clients.containsKey("dLipsync1Aud2RemoteE"));
		ZoneInfo zone = (ZoneInfo) card.clients.get("ZoneLipsync1");
		assertEquals("Start Pixel: 100, Stop Pixel: 500, Start Line: 10, Stop Line: 200", zone.toString());
		// The output publishes the same ZoneInfo instance as input 1, not a copy.
		assertSame(zone, card.clients.get("ZoneLipsync3"));

		// feed 1 is reported: its queued channels go to the card now, with the reported zone
		card.clients.clear();
		feature.configChanged(report(1, 0, 0, 0, 719, 1, 480));
		// A report for feed 1 does not republish the output's zone.
		assertFalse(card.clients.containsKey("ZoneLipsync3"));
		assertEquals(1, card.cardMsgs.size());
		// Opcode 0x10 0x02, the header for feed 1, audio bytes 0x00 0x02 carrying the queued
		// channel 2, then the reported zone 0, 719, 1, 480 as big-endian pairs.
		assertArrayEquals(new byte[] { 0x10, 0x02, (byte) 0x91, 0, 0x02, 0, 0, 0x02, (byte) 0xcf, 0, 1, 0x01, (byte) 0xe0 },
				card.lastMsg());
	}

	@Test
	public void clientSetsBecomeCardMessages() {
		feature.configChanged(report(0, 0, 0, 100, 500, 10, 200));
		feature.configChanged(report(1, 0, 0, 0, 719, 1, 480));

		assertTrue(feature.setParameter("dLipsyncMode", "SET", 0));
		// Mode 0 clears the enable bit; the zone that follows is feed 0's report, with 500 sent as
		// 0x01 0xF4.
		assertArrayEquals(new byte[] { 0x10, 0x02, 0, 0, 0, 0, 100, 0x01, (byte) 0xf4, 0, 10, 0, (byte) 200 }, card.lastMsg());

		feature.setParameter("ZoneLipsync2", "SET", new ZoneInfo(8, 16, 2, 4));
		assertEquals("ZoneLipsync2", card.cardKeys.get(1));
		// ZoneLipsync2 targets feed 1 (header 0x90) and carries the new zone 8, 16, 2, 4.
		assertArrayEquals(new byte[] { 0x10, 0x02, (byte) 0x90, 0, 0, 0, 8, 0, 16, 0, 2, 0, 4 }, card.lastMsg());

		assertTrue(feature.setParameter("dLipsync1Aud11RemoteE", "SET", true));
		// Audio 11 is bit 2 of the channels 9-16 byte, sent as 0x04.
		assertArrayEquals(new byte[] { 0x10, 0x02, (byte) 0x81, 0x04, 0, 0, 100, 0x01, (byte) 0xf4, 0, 10, 0, (byte) 200 },
				card.lastMsg());

		assertTrue(feature.setParameter("dResetLipsyncWindow", "SET", 1));
		assertEquals("dResetLipsyncWindow", card.cardKeys.get(3));
		// A window reset uses the SET_LIPSYNC_WINDOW_DEFAULT prefix followed by the single value
		// 1.
		assertArrayEquals(new byte[] { 0x10, 0x03, 1 }, card.lastMsg());

		assertFalse(feature.setParameter("dLipsyncMode", "SET", "1"));
		assertFalse(feature.setParameter("dLipsync1Aud2RemoteE", "SET", 1));
		// Wrongly typed values are refused without a card write, so the count stays at four.
		assertEquals(4, card.cardMsgs.size());

		// the card reports feed 1 with its video on and no audio: a zone set keeps the video on
		byte[] videoOn = report(1, 0, 0, 0, 719, 1, 480);
		// Sets bit 0 of the header, the video bit in report's layout.
		videoOn[0] |= 1;
		feature.configChanged(videoOn);
		feature.setParameter("ZoneLipsync2", "SET", new ZoneInfo(8, 16, 2, 4));
		assertEquals((byte) 0x91, card.lastMsg()[2]);

		List<byte[]> init = feature.getInitializationCommands();
		// One GET_LIPSYNC_CONFIG per input (feeds 0 and 1) comes first; the third command is not
		// checked.
		assertEquals(3, init.size());
		assertArrayEquals(new byte[] { 0x10, 0x01, 0 }, init.get(0));
		assertArrayEquals(new byte[] { 0x10, 0x01, 1 }, init.get(1));
	}

	@Test
	public void formatsAndInputsReachClientsAndSignatureHandler() {
		feature.configChanged(report(1, 0, 0, 0, 719, 1, 480));
		feature.formatChanged(1, 1);
		// Feed 1's format is published under suffix 2; the output's key is untouched until an
		// input is routed to it.
		assertEquals(1, card.clients.get("vFormatIn2"));
		assertFalse(card.clients.containsKey("vFormatIn3"));
		assertEquals(1, ask(Type.FORMAT, 1, 16));
		// The unset output answers format 0.
		assertEquals(0, ask(Type.FORMAT, 2, 16));

		feature.inputChanged(1);
		// Routing feed 1 to the output gives the output feed 1's format and its zone instance.
		assertEquals(1, card.clients.get("vFormatIn3"));
		assertEquals(1, ask(Type.FORMAT, 2, 0));
		assertSame(card.clients.get("ZoneLipsync2"), card.clients.get("ZoneLipsync3"));

		// a feed that has started receiving packets is reset on a new format
		feature.processSignature(new byte[] { 0x10, 0x04, 1, 7, (byte) 0x80, 0, 1, 9 });
		assertEquals(0, ask(Type.RESETS, 1, 15));
		feature.formatChanged(1, 0);
		// Only a feed that has received a packet counts a reset, here going from 0 to 1.
		assertEquals(1, ask(Type.RESETS, 1, 15));
		assertEquals(0, ask(Type.FORMAT, 1, 0));
		// The output follows the new format because feed 1 is routed to it.
		assertEquals(0, card.clients.get("vFormatIn3"));
	}

	@Test
	public void signaturePacketsReachHandlerOneVideoDurationApart() {
		feature.formatChanged(0, 3); // 1080i 50 Hz: a video record of 25 bytes lasts 500 ms
		byte[] video = new byte[25];
		// Layout: four header bytes (feed at index 2, sequence at 3), a three-byte video record
		// header with length 25, the video bytes, then a three-byte audio header (channel, length)
		// and two data bytes.
		byte[] packet = new byte[4 + 3 + 25 + 3 + 2];
		packet[2] = 0;
		packet[4] = (byte) 0x80;
		packet[6] = 25;
		packet[4 + 3 + 25] = 2; // audio channel 2 is slot 3
		packet[4 + 3 + 25 + 2] = 2;

		packet[3] = 5;
		feature.processSignature(packet);
		Descriptor d = (Descriptor) ask(Type.DESCRIPTOR, 0, 0);
		assertArrayEquals(new int[] { 0, 3 }, d.channels);
		assertArrayEquals(video, d.data[0]);
		assertEquals(5, d.sequenceNumber);
		long t0 = d.timestamp;
		// Every channel's timestamp equals the descriptor's own.
		assertArrayEquals(new long[] { t0, t0 }, d.timestamps);

		packet[3] = 6;
		feature.processSignature(packet);
		// A consecutive sequence number moves the timestamp by one video duration, 500 ms.
		assertEquals(t0 + 500, ((Descriptor) ask(Type.DESCRIPTOR, 0, 0)).timestamp);
		assertEquals(0, ask(Type.LOST_PACKETS, 0, 0));

		// 7 and 8 lost
		packet[3] = 9;
		feature.processSignature(packet);
		// From 6 to 9 is three steps, so 3 × 500 = 1500 ms after t0 + 500, giving t0 + 2000; the
		// gap adds 1 to LOST_PACKETS.
		assertEquals(t0 + 2000, ((Descriptor) ask(Type.DESCRIPTOR, 0, 0)).timestamp);
		assertEquals(1, ask(Type.LOST_PACKETS, 0, 0));

		// a record longer than the packet (and then a channel past the last slot) drops the packet
		packet[3] = 10;
		// A length of 3 is longer than the 2 bytes left in the packet.
		packet[4 + 3 + 25 + 2] = 3;
		feature.processSignature(packet);
		packet[3] = 11;
		packet[4 + 3 + 25] = 16;
		packet[4 + 3 + 25 + 2] = 2;
		feature.processSignature(packet);
		assertEquals(9, ((Descriptor) ask(Type.DESCRIPTOR, 0, 0)).sequenceNumber);
		// Neither dropped packet replaced the descriptor, and each added 1 to the lost count,
		// taking it from 1 to 3.
		assertEquals(3, ask(Type.LOST_PACKETS, 0, 0));

		// the sequence number wraps after 255: 255 then 1 lost one packet (0)
		byte[] only = Arrays.copyOf(new byte[] { 0x10, 0x04, 0, (byte) 255, (byte) 0x80, 0, 25 }, 32);
		feature.processSignature(only);
		long t = ((Descriptor) ask(Type.DESCRIPTOR, 0, 0)).timestamp;
		only[3] = 1;
		feature.processSignature(only);
		// From 255 to 1 is two steps through 0, so 2 × 500 = 1000 ms.
		assertEquals(t + 1000, ((Descriptor) ask(Type.DESCRIPTOR, 0, 0)).timestamp);
	}

	@Test
	public void thumbnailsAndFeedNames() {
		byte[] thumb = new byte[] { 1, 2, 3 };
		feature.setThumbnail(0, thumb);
		// Feed 5 is past the last feed; the call raises nothing, and the checks below show feed
		// 0's thumbnail still in place.
		feature.setThumbnail(5, new byte[1]);
		assertSame(thumb, feature.getParameter("GET_THUMBNAIL1"));
		// The output serves input 1's thumbnail.
		assertSame(thumb, feature.getParameter("GET_THUMBNAIL3"));
		assertNull(feature.getParameter("GET_THUMBNAIL2"));

		assertEquals("Input1", ask(Type.LABEL, 0, 0));
		assertEquals("Output", ask(Type.LABEL, 2, 0));
		// Every feed reports channelsPerFeed from the configuration, 17.
		assertEquals(17, ask(Type.CHANNEL_COUNT, 2, 0));
		feature.setAnalyzerFeedInfo(new String[] { "Studio A", "Studio B", "PGM" });
		assertEquals("Studio B", ask(Type.LABEL, 1, 0));
		try {
			// A name list shorter than the feed count is refused with IllegalArgumentException.
			feature.setAnalyzerFeedInfo(new String[] { "Studio A" });
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// names reach clients only with custom feeds
		feature.setFeedNames(new String[] { "Cam 1", "Cam 2" });
		assertTrue(card.clients.isEmpty());
		// A second feature on the same card, this time with custom feeds.
		FingerprintFeature custom = new FingerprintFeature(card, config(true));
		custom.setFeedNames(new String[] { "Cam 1", "Cam 2" });
		assertEquals("Cam 2", card.clients.get("dLipsyncFeedName2"));
	}
}
