/*
 * Runs the loudness logger features against a local LoudnessLoggerServer, which records each
 * incoming session's headers, answer and data. A logger joins through LoudnessLoggerProxy or
 * LoudnessLoggerFeatureAdapter subscribe calls, or through startSession. Card frames decoded by
 * the logger structure then supply the configuration, timestamp and new-session events behind the
 * headers, and the log packets whose payload is forwarded. Card writes land in host.toCard, so
 * START and STOP show when the feature tells the card to run or stop.
 */
package com.briberia.feature.loudnesslogger;

import static com.briberia.feature.loudnesslogger.FakeHost.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briberia.icontrol.subscription.data.ChannelInfo;
import com.briberia.icontrol.subscription.data.ChannelSubscriptionRequest;
import com.briberia.icontrol.subscription.data.ChannelSubscriptionResponse;
import com.briberia.icontrol.subscription.data.LoggerSubscriberInfo;
import com.briberia.icontrol.subscription.data.impl.ChannelInfoImpl;
import com.briberia.loudness.logger.LoudnessLoggerServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoudnessLoggerFeatureTest {
	/**
	 * Reception opcodes as the structures decode them: 0x0131 is the 305 of
	 * LoudnessMonitoringTest, and 0x1709 is the 5897 that answers the 5896 request.
	 */
	private static final int CONTROL = 0x0131, TIMESTAMP = 0x0141, OPEN = 0x013D, PACKET = 0x013F, CONFIG = 0x1709;
	/**
	 * Writes as the host records them: the key, then 0x0132 as 1, 50, a zero, and 1 for START or 0
	 * for STOP.
	 */
	private static final String START = "dSetLoudLogControl [1, 50, 0, 1]", STOP = "dSetLoudLogControl [1, 50, 0, 0]";

	private FakeHost host = new FakeHost();
	private LoudnessLoggerServer logger;

	@Before
	public void setUp() throws IOException {
		// Built on port 0; the tests read the bound port back with getPort.
		logger = new LoudnessLoggerServer(0);
		// Source names that appear in the descriptions of the available channels.
		host.sources.put(1, "Program 1");
		host.sources.put(2, "Program 2");
	}

	@After
	public void tearDown() {
		logger.close();
	}

	/** A log packet: sequence number in byte 3, then payload bytes seq, seq + 1, ... */
	private static byte[] packet(int seq, int payload) {
		// Four header bytes, with the sequence number in byte 3; payload byte i holds seq + i. So
		// packet(5, 58) is 62 bytes with payload 5 to 62, and packets with other sequence numbers
		// carry different payloads.
		byte[] p = new byte[4 + payload];
		p[3] = (byte) seq;
		for (int i = 0; i < payload; i++)
			p[4 + i] = (byte) (seq + i);
		return p;
	}

	private static byte[] payload(byte[]... packets) {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		// Concatenates the payloads without their four header bytes, giving the data a logger
		// session is expected to hold after those packets.
		for (byte[] p : packets)
			b.write(p, 4, p.length - 4);
		return b.toByteArray();
	}

	private List<String> headers(int session) {
		// Sessions are indexed in the order the server accepted them.
		return logger.getSessions().get(session).getHeaders();
	}

	private String last() {
		return host.toCard.get(host.toCard.size() - 1);
	}

	private int count(List<String> lines, String prefix) {
		int n = 0;
		for (String line : lines)
			n += line.startsWith(prefix) ? 1 : 0;
		return n;
	}

	@Test
	public void xvpSessionThroughPublisherProxy() throws Exception {
		XVP3901LoggerStructure structure = new XVP3901LoggerStructure("card slot 3");
		XVPLoudnessLoggerFeature feature = new XVPLoudnessLoggerFeature(2, host, structure, "card", "S1", host);
		LoudnessLoggerProxy proxy = new LoudnessLoggerProxy(host, new HashMap<Object, Object>(), feature, "S1");
		// The first initialization command is 0x0130 followed by a zero.
		assertEquals("[1, 48, 0]", Arrays.toString(feature.getInitializationCommands().get(0)));
		// A control frame of 0, 0 reports a stopped card, after which the host counts one
		// registration.
		assertTrue(structure.decode(CONTROL, bytes(0, 0)));
		assertEquals(1, host.registered);

		List<ChannelInfo> channels = proxy.getAvailableChannels();
		// Channel ids are the publisher id, a dot and the source number, described with the host's
		// source names.
		assertEquals("[S1.1 1 (Program 1), S1.2 2 (Program 2)]", channels.toString());

		// The target id reappears as the log-TargetId header.
		LoggerSubscriberInfo sub = new LoggerSubscriberInfo(logger.getAddress(), logger.getPort(), "target-7", "test");
		ChannelSubscriptionResponse<LoggerSubscriberInfo> r1 = proxy.subscribe(
				new ChannelSubscriptionRequest<LoggerSubscriberInfo>(channels.get(0), sub));
		assertTrue(r1.isSuccess());
		assertEquals(1, host.value("dLoudLogLoggersCount"));
		assertEquals(1, host.value("dLoudLogLoggingActivity"));
		// With the card stopped, the first subscriber makes the feature send START and raises both
		// counters to 1.
		assertEquals(START, last());

		// the card starts; its settings, timestamp and new session build the headers
		structure.decode(CONTROL, bytes(0, 1));
		assertTrue(structure.decode(CONFIG, bytes(0xB9, 0x2A)));
		assertTrue(structure.decode(TIMESTAMP, bytes(0, 3, 0, 0, 0, 150)));
		assertTrue(structure.decode(OPEN, new byte[0]));
		assertEquals("Headers: OK", logger.getSessions().get(0).getAnswer());
		List<String> h = headers(0);
		// 0xB9 0x2A give target -23, window 10, gating 0 and mode EBU G10; the base-feature test's
		// 0xC3 0x1A give different values.
		assertTrue(h.containsAll(Arrays.asList("log-TargetId: target-7", "log-ChannelId: S1.1", "log-PublisherId: S1",
				"SourceDescriptor: card slot 3", "ConfigTarget: -23", "ConfigShortTermTimeWindow: 10",
				"ConfigRelativeGating: 0", "ConfigLoudnessMode: EBU G10", "Timestamp: 3", "EntryInterval: 100")));
		// Header 6 carries the log file version: 2.3.0 for this XVP feature and 2.1.0 for the base
		// feature.
		assertTrue(h.get(6).endsWith("LogFile: 2.3.0"));
		// Sixteen column definitions for four channels, against 28 for the eight-channel
		// structures.
		assertEquals(16, count(h, "ColumnDefinition: "));
		assertEquals("card slot 3", host.value("dLoudLogSource"));
		assertEquals("{1=Loudness 1, 2=Loudness 2, 3=Loudness 3, 4=Loudness 4}", host.value("dLoudLogNewChannel").toString());

		// two 29-byte samples per packet; a packet of another size is refused
		byte[] p1 = packet(5, 58), p2 = packet(7, 58);
		assertTrue(structure.decode(PACKET, p1));
		assertFalse(structure.decode(PACKET, packet(9, 40)));

		// a second logger, on the other source, gets the same headers
		ChannelSubscriptionResponse<LoggerSubscriberInfo> r2 = proxy.subscribe(
				new ChannelSubscriptionRequest<LoggerSubscriberInfo>(channels.get(1), sub));
		assertTrue(r2.isSuccess());
		// Joining a running session, the second logger gets its headers at once.
		assertTrue(headers(1).contains("log-ChannelId: S1.2"));
		assertEquals(2, host.value("dLoudLogLoggersCount"));
		// p2 reaches both loggers, so session 0 ends up with p1 and p2 and session 1 with p2 only.
		assertTrue(structure.decode(PACKET, p2));

		// the first one leaves: the card keeps running; the last one leaves: the card is told to stop
		int sent = host.toCard.size();
		assertTrue(proxy.unsubscribe(new ChannelSubscriptionRequest<LoggerSubscriberInfo>(r1.getSubscription())).isSuccess());
		// Nothing is written to the card while one logger remains.
		assertEquals(sent, host.toCard.size());
		// Waits up to 5000 ms for one closed session before reading its data.
		assertTrue(logger.awaitClosed(1, 5000));
		assertArrayEquals(payload(p1, p2), logger.getSessions().get(0).getData());
		assertTrue(proxy.unsubscribe(new ChannelSubscriptionRequest<LoggerSubscriberInfo>(r2.getSubscription())).isSuccess());
		// The last unsubscribe sends STOP and drops both counters to 0; unsubscribing the same
		// subscription again fails.
		assertEquals(STOP, last());
		assertTrue(logger.awaitClosed(2, 5000));
		assertArrayEquals(payload(p2), logger.getSessions().get(1).getData());
		assertEquals(0, host.value("dLoudLogLoggersCount"));
		assertEquals(0, host.value("dLoudLogLoggingActivity"));
		assertFalse(proxy.unsubscribe(new ChannelSubscriptionRequest<LoggerSubscriberInfo>(r2.getSubscription())).isSuccess());
	}

	@Test
	public void subscribeRefusals() throws Exception {
		XVPLoudnessLoggerFeature feature = new XVPLoudnessLoggerFeature(2, host, new XVP3901LoggerStructure("c"), "card",
				"S1", host);
		// A stopped-card control frame arrives first, as in the proxy test.
		feature.getMessageHandler().decode(CONTROL, bytes(0, 0));
		LoudnessLoggerFeatureAdapter adapter = new LoudnessLoggerFeatureAdapter(feature);
		ChannelInfo ch = adapter.getAvailableChannels().get(0);
		InetAddress ip = logger.getAddress();
		int port = logger.getPort();

		assertEquals("null subscriber", adapter.subscribe(new ChannelSubscriptionRequest<LoggerSubscriberInfo>(ch, null)).getDetails());
		assertEquals("null targetId", subscribe(adapter, ch, new LoggerSubscriberInfo(ip, port, null, "x")).getDetails());
		LoggerSubscriberInfo sub = new LoggerSubscriberInfo(ip, port, "t", "x");
		assertTrue(subscribe(adapter, null, sub).getDetails().toString().startsWith("Channel info is null"));
		// A channel id outside the feature's sources is refused by name.
		assertEquals("unknown channel S1.9", subscribe(adapter, new ChannelInfoImpl("S1.9", "S1", null), sub).getDetails());
		// nobody listens there: the connection error is the detail
		ServerSocket closed = new ServerSocket(0, 1, ip);
		closed.close();
		ChannelSubscriptionResponse<LoggerSubscriberInfo> r = subscribe(adapter, ch,
				new LoggerSubscriberInfo(ip, closed.getLocalPort(), "t", "x"));
		assertFalse(r.isSuccess());
		assertTrue(r.getDetails() instanceof IOException);
		// No refused subscription leaves a logger behind.
		assertEquals(0, feature.getLoggersCount());
	}

	private static ChannelSubscriptionResponse<LoggerSubscriberInfo> subscribe(LoudnessLoggerFeatureAdapter adapter,
			ChannelInfo ch, LoggerSubscriberInfo sub) {
		return adapter.subscribe(new ChannelSubscriptionRequest<LoggerSubscriberInfo>(ch, sub));
	}

	@Test
	public void baseFeatureSessionAsksForHeaders() throws Exception {
		XVP3901LoggerStructure structure = new XVP3901LoggerStructure("card slot 3");
		LoudnessLoggerFeature feature = new LoudnessLoggerFeature(1, host, structure, "card", "S1", host);
		structure.decode(CONTROL, bytes(0, 0));
		assertTrue(feature.startSession(logger.getAddress(), logger.getPort(), "S1.1", "target-7"));
		// Joining a stopped card, the base feature asks for the timestamp and then sends the
		// headers request 0x1708 (23, 8), the same 5896 the control feature sends first.
		assertEquals(Arrays.asList("dGetLoudLogTimestamp [1, 64, 0]", "dLoudLogHeaders [23, 8]"), host.toCard);

		// the requested timestamp (mode 1: milliseconds) completes the headers
		structure.decode(CONFIG, bytes(0xC3, 0x1A));
		// 0x03E8 is 1000 in the requested millisecond mode.
		structure.decode(TIMESTAMP, bytes(0, 1, 0, 0, 0x03, 0xE8));
		assertEquals("Headers: OK", logger.getSessions().get(0).getAnswer());
		List<String> h = headers(0);
		// 0xC3 0x1A give target -24, gating -10 and mode A85 1770-2.
		assertTrue(h.containsAll(Arrays.asList("ConfigTarget: -24", "ConfigRelativeGating: -10",
				"ConfigLoudnessMode: A85 1770-2")));
		assertTrue(h.get(6).endsWith("LogFile: 2.1.0"));
		assertEquals(1, count(h, "Date: "));
		// START follows the completed headers.
		assertEquals(START, last());

		structure.decode(CONTROL, bytes(0, 1));
		byte[] p = packet(1, 58);
		structure.decode(PACKET, p);
		// Stopping the only logger sends STOP and closes its session, which holds the packet's
		// payload.
		assertTrue(feature.stopSession(logger.getAddress(), logger.getPort(), "S1.1", true));
		assertEquals(STOP, last());
		assertTrue(logger.awaitClosed(1, 5000));
		assertArrayEquals(payload(p), logger.getSessions().get(0).getData());
		assertEquals(0, feature.getLoggersCount());
	}

	@Test
	public void sessionsOutliveLoggersThatRefuseHeadersOrGoAway() throws Exception {
		XVP3901LoggerStructure structure = new XVP3901LoggerStructure("c");
		XVPLoudnessLoggerFeature feature = new XVPLoudnessLoggerFeature(2, host, structure, "card", "S1", host);
		// The card is already running when the first logger joins.
		structure.decode(CONTROL, bytes(0, 1));
		assertTrue(feature.startSession(logger.getAddress(), logger.getPort(), "S1.1", "t"));
		structure.decode(CONFIG, bytes(0xB9, 0x2A));
		structure.decode(TIMESTAMP, bytes(0, 3, 0, 0, 0, 10));
		// A second server on its own port; the port is kept so the server can be reopened later.
		LoudnessLoggerServer other = new LoudnessLoggerServer(0);
		int otherPort = other.getPort();
		assertTrue(feature.startSession(other.getAddress(), otherPort, "S1.2", "t"));

		// a logger that answers the headers with an error is not kept
		ServerSocket refusing = new ServerSocket(0, 1, logger.getAddress());
		// A one-shot logger: it reads header lines up to the blank line, answers with an error,
		// and then waits for the feature to close the socket.
		new Thread(() -> {
			try (Socket s = refusing.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				while (!in.readLine().isEmpty())
					;
				s.getOutputStream().write("Headers: ERROR\r\nbusy\r\n\r\n".getBytes());
				in.read();
			} catch (IOException e) {
			}
		}).start();
		// The refusing logger is not counted; the two earlier loggers remain.
		assertFalse(feature.startSession(logger.getAddress(), refusing.getLocalPort(), "S1.3", "t"));
		assertEquals(2, feature.getLoggersCount());
		refusing.close();

		// the other logger goes away: the card's new session still reaches the first one
		other.close();
		// With the second server closed, OPEN still gives the first logger a new session, its
		// second, and that session's headers are accepted.
		assertTrue(structure.decode(OPEN, new byte[0]));
		assertEquals("Headers: OK", logger.getSessions().get(1).getAnswer());
		// it comes back: the next sample reconnects it, headers first
		other = new LoudnessLoggerServer(otherPort);
		byte[] p = packet(5, 58);
		assertTrue(structure.decode(PACKET, p));
		assertEquals("Headers: OK", other.getSessions().get(0).getAnswer());
		feature.stopSession(logger.getAddress(), logger.getPort(), "S1.1", true);
		feature.stopSession(other.getAddress(), otherPort, "S1.2", true);
		assertTrue(logger.awaitClosed(2, 5000) && other.awaitClosed(1, 5000));
		assertArrayEquals(payload(p), logger.getSessions().get(1).getData());
		// The reconnected logger gets only the packet's second 29-byte sample, the last 29 bytes
		// of p, while the first logger gets the whole payload.
		assertArrayEquals(Arrays.copyOfRange(p, 4 + 29, 4 + 58), other.getSessions().get(0).getData());
		other.close();
	}

	@Test
	public void eightChannelStructures() throws Exception {
		// Both eight-channel structures extend XVP3901LoggerStructure and go through the same
		// checks.
		for (XVP3901LoggerStructure structure : new XVP3901LoggerStructure[] { new AMX1901LoggerStructure("a"),
				new ADX1901LoggerStructure("b") }) {
			// A fresh host and server for each round, so writes and sessions are indexed from 0
			// again.
			host = new FakeHost();
			logger.close();
			logger = new LoudnessLoggerServer(0);
			XVPLoudnessLoggerFeature feature = new XVPLoudnessLoggerFeature(2, host, structure, "card", "S1", host);
			// the card already logs: the feature asks for the timestamp, whose answer sends the headers
			structure.decode(CONTROL, bytes(0, 1));
			assertTrue(feature.startSession(logger.getAddress(), logger.getPort(), "S1.1", "t"));
			// With the card running, startSession requests the timestamp, 0x0140 followed by 0.
			assertEquals("dGetLoudLogTimestamp [1, 64, 0]", last());
			structure.decode(CONFIG, bytes(0xB9, 0x2A));
			structure.decode(TIMESTAMP, bytes(0, 3, 0, 0, 0, 10));
			assertEquals("Headers: OK", logger.getSessions().get(0).getAnswer());
			List<String> h = headers(0);
			// Eight channels give 28 column definitions, against 16 for four channels.
			assertEquals(28, count(h, "ColumnDefinition: "));
			assertTrue(h.containsAll(Arrays.asList("ConfigLoudnessMode: A85 1770-2", "ColumnDefinition: 6,Loudness 8,2,8",
					"SegmentMarkerDefinition: 1,8,Coding Mode", "StatusDefinition: 1,1024,Loudness off(8)")));
			Map<?, ?> channels = (Map<?, ?>) host.value("dLoudLogNewChannel");
			assertEquals(8, channels.size());
			assertEquals("Loudness 8", channels.get(8));

			// one 49-byte sample per packet
			byte[] p = packet(3, 49);
			assertTrue(structure.decode(PACKET, p));
			// A 98-byte payload of two samples is refused, because these structures take exactly
			// one 49-byte sample.
			assertFalse(structure.decode(PACKET, packet(4, 98)));
			feature.stopSession(logger.getAddress(), logger.getPort(), "S1.1", true);
			assertTrue(logger.awaitClosed(1, 5000));
			assertArrayEquals(payload(p), logger.getSessions().get(0).getData());
		}
	}
}
