/*
 * Exercises VideoLineDelayerFeature against a recording Comm that stands in for the card service.
 * Each test builds a fresh version 1 feature whose parser lambda logs every (id, value) pair and
 * returns the same two bytes. The tests then drive initialize, format changes, input settings and
 * alarms, and check what reached the clients, the card and the alarm group. Client values are read
 * back by key from the last MTParameter sent, so each test calls initialize before reading any
 * key.
 */
package com.briberia.feature.videolinedelayer;

import static org.junit.Assert.*;

import com.briberia.feature.api.ServiceFeaturesCommunicationHandler;
import com.briberia.feature.videolinedelayer.VideoLineDelayerFeature.Alarms;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTSliderInfo;
import com.briberia.icontrol.service.MTStatusInfo;
import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.icontrol.service.ServiceAlarmCommand;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.ServiceAlarmHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class VideoLineDelayerFeatureTest {
	/** The card service's side: keeps the last parameter sent to the clients under each key, and the card messages. */
	static class Comm implements ServiceFeaturesCommunicationHandler {
		/**
		 * Keyed by state path, so a later send under the same key replaces the earlier one; the
		 * format test clears it to see only what setVideoFormat sends again.
		 */
		final Map<String, MTParameter> clients = new HashMap<String, MTParameter>();
		/**
		 * Each entry holds type, sleep flag and payload, in send order.
		 */
		final List<Object[]> card = new ArrayList<Object[]>();

		public void sendMessageToCard(String type, boolean sleep, byte[] params) {
			card.add(new Object[] { type, sleep, params });
		}

		public void sendToClients(String statePath, MTParameter param) {
			clients.put(statePath, param);
		}

		/**
		 * Throws NullPointerException when nothing was ever sent under key, so a missing client
		 * update fails the test.
		 */
		Object val(String key) {
			return clients.get(key).getValue();
		}
	}

	private Comm comm;
	private final List<Object[]> parsed = new ArrayList<Object[]>();
	/**
	 * One shared array, so the card message can be checked by identity with assertSame.
	 */
	private final byte[] bytes = { 0x12, 0x34 };
	private VideoLineDelayerFeature feature;

	@BeforeClass
	public static void usLocale() {
		// Set once for the whole class so the µs and line texts format with a decimal point, as in
		// 9.5 lines.
		Locale.setDefault(Locale.US);
	}

	@Before
	public void setUp() {
		comm = new Comm();
		// The parser stub records each request and hands back the shared bytes, so the tests can
		// see both what was asked and what was sent on.
		feature = new VideoLineDelayerFeature(1, comm, (id, val) -> {
			parsed.add(new Object[] { id, val });
			return bytes;
		}, "AMX-3981", "S1");
	}

	@Test
	public void initializeSendsSlidersAndTextAndFormatReinitializes() {
		feature.initialize();
		MTSliderInfo window = (MTSliderInfo) comm.val("VLD_INPUT_WINDOW_INFO");
		assertEquals(1.0, window.min, 0);
		assertEquals(10.0, window.max, 0);
		assertEquals(1.0, window.step, 0);
		assertEquals("lines", window.unit);
		assertEquals(0, comm.val("VLD_INPUT_WINDOW"));
		MTSliderInfo offset = (MTSliderInfo) comm.val("VLD_OUTPUT_OFFSET_INFO");
		// SD525: (1716 + 2 x 20) / 27 / 2 us either side, one sample a step, 10% of the span a page
		assertEquals(-1756 / 27.0 / 2, offset.min, 1e-9);
		assertEquals(1756 / 27.0 / 2, offset.max, 1e-9);
		assertEquals(1 / 27.0, offset.step, 1e-9);
		assertEquals(6, offset.fastStep);
		assertEquals("µs", offset.unit);
		// 878 is half the 1756-sample span, the centre of the offset range, which reads as 0 µs;
		// the page of 10% of about 65.04 µs is about 6.5, reported as 6.
		assertEquals(878, comm.val("VLD_OUTPUT_OFFSET"));
		assertEquals("Total Delay:  1 line   0 µs", comm.val("VLD_OUTPUT_TIMING_TO_REF_MSG"));
		MTStatusInfo status = (MTStatusInfo) comm.val("VLD_INPUT_WINDOW_STATUS_INFO");
		assertEquals("Vertical:", status.name);
		assertEquals(3, status.status.length);
		assertEquals(1, status.status[0].level);
		assertEquals(3, status.status[1].level);

		// format number 2 is HD1080I_60 (2200 pixels at 74.18 MHz), not the enum's third constant
		comm.clients.clear();
		feature.setVideoFormat(2);
		offset = (MTSliderInfo) comm.val("VLD_OUTPUT_OFFSET_INFO");
		// For HD1080I_60 the span is 2200 + 40 = 2240 samples, so the centre becomes 1120, and a
		// 10% page of about 30.2 µs gives 3.
		assertEquals(2240 / 74.17582417582419 / 2, offset.max, 1e-9);
		assertEquals(3, offset.fastStep);
		assertEquals(1120, comm.val("VLD_OUTPUT_OFFSET"));
		assertNotNull(comm.clients.get("VLD_INPUT_WINDOW_STATUS_INFO"));

		try {
			// Version 2 is refused with IllegalArgumentException.
			new VideoLineDelayerFeature(2, comm, null, "AMX-3981", "S1");
			fail("version 2 is not supported");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void setParameterSendsParserBytesForParamsOnly() {
		feature.initialize();
		// An accepted write goes to the parser first, then becomes one card message under the same
		// key, with sleep false and the parser's bytes as they came back.
		assertTrue(feature.setParameter("VLD_OUTPUT_OFFSET", "SET", 900));
		assertEquals(1, parsed.size());
		assertEquals("VLD_OUTPUT_OFFSET", parsed.get(0)[0]);
		assertEquals(900, parsed.get(0)[1]);
		assertEquals(1, comm.card.size());
		assertEquals("VLD_OUTPUT_OFFSET", comm.card.get(0)[0]);
		assertEquals(false, comm.card.get(0)[1]);
		assertSame(bytes, comm.card.get(0)[2]);

		// Refused keys return false and reach neither the parser nor the card, as the unchanged
		// counts below confirm.
		assertFalse(feature.setParameter("VLD_UNKNOWN", "SET", 1));
		assertFalse(feature.setParameter(VideoLineDelayerFeature.Params.VLD_INPUT_WINDOW, "SET", 1));
		assertFalse(feature.setParameter(null, "SET", 1));
		assertEquals(1, comm.card.size());
		assertEquals(1, parsed.size());
	}

	@Test
	public void inputVideoSettingsReachClients() {
		feature.initialize();
		// Traced: 270 samples / 27 MHz = 10 µs, added on top of the 878 centre; a count of 1 line
		// leaves the window slider at 0 and the range at -9.5 to 0.5 lines.
		feature.processInputVideoSettings(1, 270);
		assertEquals(0, comm.val("VLD_INPUT_WINDOW"));
		assertEquals(270 + 878, comm.val("VLD_OUTPUT_OFFSET"));
		assertEquals("- 9.5 lines to  0.5 line ", comm.val("VLD_INPUT_WINDOW_RANGE_MSG"));
		assertEquals("Total Delay:  1 line   10 µs", comm.val("VLD_OUTPUT_TIMING_TO_REF_MSG"));

		// Three lines move the window to 2 and shift both range ends by 2 lines; -27 samples reads
		// as -1 µs.
		feature.processInputVideoSettings(3, -27);
		assertEquals(2, comm.val("VLD_INPUT_WINDOW"));
		assertEquals(-27 + 878, comm.val("VLD_OUTPUT_OFFSET"));
		assertEquals("- 7.5 lines to  2.5 lines", comm.val("VLD_INPUT_WINDOW_RANGE_MSG"));
		assertEquals("Total Delay:  3 lines - 1 µs", comm.val("VLD_OUTPUT_TIMING_TO_REF_MSG"));
	}

	@Test
	public void rangeAlarmSetsStatusAndBothAlarms() {
		ServiceAlarmGroup parent = new ServiceAlarmGroup("dServiceAlarmGroup", "AMX-3981");
		ServiceAlarmHandler handler = new ServiceAlarmHandler();
		Map<String, ServiceAlarm2> alarms = new HashMap<String, ServiceAlarm2>();
		List<ServiceAlarmCommand> commands = new ArrayList<ServiceAlarmCommand>();
		feature.initialize();
		// Publishes one group holding two alarms and queues one command per alarm, hence two
		// commands.
		feature.initAlarms(parent, handler, alarms, commands);
		ServiceAlarmGroup group = (ServiceAlarmGroup) parent.getSubGroup().get(0);
		assertEquals("VideoLineDelayerAlarmGroup", group.getKey());
		assertEquals("Video Line Delayer", group.getName());
		ServiceAlarm2 window = group.getServiceAlarmByKey("INPUT_WINDOW_ALARM");
		ServiceAlarm2 text = group.getServiceAlarmByKey("INPUT_WINDOW_TEXT_ALARM");
		assertEquals(Alarms.INPUT_WINDOW_ALARM.getAlarmName(), window.getName());
		assertEquals(Alarms.INPUT_WINDOW_TEXT_ALARM.getAlarmName(), text.getName());
		assertTrue(handler.isPublished(window) && handler.isPublished(text));
		assertEquals(2, commands.size());

		// Sets the text that every alarm check below expects: 54 / 27 = 2 µs at 2 lines.
		feature.processInputVideoSettings(2, 54);
		int[] vals = { 0, 1, 5 };
		// Range status 0 maps to alarm status 0, 1 maps to 3 and 5 maps to -2, the same on both
		// alarms.
		int[] expected = { 0, 3, -2 };
		for (int i = 0; i < vals.length; i++) {
			feature.processInputTimingRangeAlarm(vals[i]);
			assertEquals(vals[i], comm.val("VLD_INPUT_WINDOW_STATUS"));
			assertEquals(expected[i], window.getCurrentStatus());
			assertEquals(expected[i], text.getCurrentStatus());
			assertEquals("Total Delay:  2 lines  2 µs", text.getText());
		}
		// Each status change adds one command per alarm, with the text alarm's command last.
		assertEquals(2 + 2 * vals.length, commands.size());
		assertEquals("INPUT_WINDOW_TEXT_ALARM", commands.get(commands.size() - 1).getKey());
	}
}
