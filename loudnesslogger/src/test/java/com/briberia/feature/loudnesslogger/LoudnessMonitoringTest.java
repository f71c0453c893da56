package com.briberia.feature.loudnesslogger;

import static com.briberia.feature.loudnesslogger.FakeHost.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LoudnessMonitoringTest {
	private static final int CONTROL = 305, CONFIG = 5897, PACKET = 319;
	private static final String START = "dSetLoudLogControl [1, 50, 0, 1]", STOP = "dSetLoudLogControl [1, 50, 0, 0]";

	private FakeHost host = new FakeHost();
	private LoudnessMonitoring monitoring = new LoudnessMonitoring(host, 4);

	/** A 30-byte sample: program 1's true peak and momentary (little endian), and the segment markers. */
	private static int[] sample(int momentary, int truePeak, int marker) {
		int[] s = new int[30];
		s[1] = truePeak & 0xff;
		s[2] = truePeak >> 8;
		s[3] = momentary & 0xff;
		s[4] = momentary >> 8;
		s[24] = marker;
		return s;
	}

	private static byte[] packet(int[] first, int[] second) {
		byte[] p = new byte[64];
		for (int i = 0; i < 30; i++) {
			p[4 + i] = (byte) first[i];
			p[34 + i] = (byte) second[i];
		}
		return p;
	}

	/** The short-term value: RMS of the 30 linear values of a 3 s window, in dB of 65536. */
	private static double shortTerm(int... newest) {
		double sum = (30 - newest.length) * 36.0;
		for (int v : newest)
			sum += (double) v * v;
		return 20 * Math.log10(Math.sqrt(sum / 30) / 65536.0);
	}

	@Test
	public void logControlFollowsEnableMonitoring() {
		// enabled before the card's state is known: nothing yet; the card reports STOP: START
		assertTrue(monitoring.processMessage(CONFIG, bytes(0x01, 0x43, 0x30)));
		assertTrue(host.toCard.isEmpty());
		assertTrue(monitoring.processMessage(CONTROL, bytes(0, 0)));
		assertEquals(Arrays.asList(START), host.toCard);
		monitoring.processMessage(CONTROL, bytes(0, 1));
		// disabled while running: STOP
		monitoring.processMessage(CONFIG, bytes(0x01, 0x03, 0x30));
		assertEquals(Arrays.asList(START, STOP), host.toCard);
		// the card stops (monitoring off: nothing); enabled again: START
		monitoring.processMessage(CONTROL, bytes(0, 0));
		assertEquals(2, host.toCard.size());
		monitoring.processMessage(CONFIG, bytes(0x01, 0x43, 0x30));
		assertEquals(Arrays.asList(START, STOP, START), host.toCard);
		assertFalse(monitoring.processMessage(CONTROL, bytes(1)));
		assertFalse(monitoring.processMessage(0x1234, bytes(0, 0)));
	}

	@Test
	public void packetsBecomeProgramRecords() {
		// monitoring off: packets are dropped
		monitoring.processMessage(CONFIG, bytes(0x03, 0x03, 0x10));
		assertFalse(monitoring.processMessage(PACKET, packet(sample(32768, 125, 0), sample(16384, 100, 0))));
		assertNull(host.value("dLoudnessMonitoringPGM1"));

		// on, 3 s window, meter mode 3 (unit 0, LKFS); two samples per packet
		monitoring.processMessage(CONFIG, bytes(0x03, 0x43, 0x10));
		assertTrue(monitoring.processMessage(PACKET, packet(sample(32768, 125, 0), sample(16384, 100, 0))));
		Float[] r = (Float[]) host.value("dLoudnessMonitoringPGM1");
		assertEquals(6, r.length);
		assertEquals(-12.04, r[0], 0.01);
		assertEquals(-6.02, r[1], 0.01);
		assertEquals(shortTerm(32768, 16384), r[2], 0.001);
		assertEquals(12.5, r[3], 0.001);
		assertEquals(0, r[4], 0);
		assertEquals(0, r[5], 0);
		assertEquals(Float.NEGATIVE_INFINITY, ((Float[]) host.value("dLoudnessMonitoringPGM4"))[0], 0);

		// a user marker restarts the maxima and the window
		monitoring.processMessage(PACKET, packet(sample(8192, 50, 1), sample(4096, 40, 0)));
		r = (Float[]) host.value("dLoudnessMonitoringPGM1");
		assertEquals(-18.06, r[1], 0.01);
		assertEquals(5.0, r[3], 0.001);
		assertEquals(shortTerm(8192, 4096), r[2], 0.001);

		// so does a GPI marker; an invalid true peak (0x7FFF) leaves its maximum
		monitoring.processMessage(PACKET, packet(sample(2048, 0x7FFF, 2), sample(1024, 20, 0)));
		r = (Float[]) host.value("dLoudnessMonitoringPGM1");
		assertEquals(-36.12, r[0], 0.01);
		assertEquals(-30.10, r[1], 0.01);
		assertEquals(shortTerm(2048, 1024), r[2], 0.001);
		assertEquals(5.0, r[3], 0.001);
	}
}
