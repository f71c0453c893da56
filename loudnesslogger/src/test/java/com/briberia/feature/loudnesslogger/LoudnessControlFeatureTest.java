/*
 * Drives a LoudnessControlFeature through a FakeHost: card frames go in through host.card and
 * become parameter values, _INFO widget state and choice labels. setParam calls come out as frames
 * that the host records in toCard as "opcode [message] key". setUp links host and feature and runs
 * initInfo before initFeature, so each test starts from a fresh, initialized pair. Card writes are
 * built from the last frame received from the card, which is why the setter test feeds frames
 * before it calls setParam.
 */
package com.briberia.feature.loudnesslogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTParamInfo;
import com.briberia.icontrol.service.MTStatusInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class LoudnessControlFeatureTest {
	private FakeHost host = new FakeHost();
	/**
	 * One feature for each test instance; JUnit builds a new instance for each test method, so no
	 * state carries over between tests.
	 */
	private LoudnessControlFeature feature = new LoudnessControlFeature(host, 4);

	@Before
	public void setUp() {
		host.control = feature;
		feature.initInfo(host.params);
		feature.initFeature();
		host.flush();
	}

	private Object value(String key) {
		return host.value(key);
	}

	/**
	 * A view of the writes recorded from index from onward; callers take from as toCard.size()
	 * just before the calls being checked.
	 */
	private List<String> written(int from) {
		return host.toCard.subList(from, host.toCard.size());
	}

	@Test
	public void initInfoAndInitializationCommands() {
		// Meter mode choice index 5 is Custom, and the default value is index 0.
		assertEquals("Custom", ((MTChoiceInfo) value("GlobalConfigMeterMode_INFO")).choices[5].label);
		assertEquals(0, value("GlobalConfigMeterMode"));
		// Target choices count down from -1, so index 22 is -23, the same index the card's 0xB9
		// frame sets below.
		assertEquals("-23", ((MTChoiceInfo) value("GlobalConfigTarget_INFO")).choices[22].label);
		MTChoiceInfo rs = (MTChoiceInfo) value("PGMRsInputChannel3_INFO");
		// Input-channel choices are numbered from CH1, so index 31 is CH32; each program index has
		// its own Rs info.
		assertEquals(Arrays.asList("Rs", "CH32"), Arrays.asList(rs.name, rs.choices[31].label));
		assertEquals("ON", ((MTStatusInfo) value("dLoudLogLoggingActivity_INFO")).status[1].label);
		assertFalse(((MTChoiceInfo) value("GlobalConfigEnableLoudnessMonitoring_INFO")).isActive);

		// Each command is rendered as opcode, signed message bytes and command type. The first two
		// message bytes repeat the opcode big-endian: 5896 = 0x1708 gives 23, 8, and 4848 = 0x12F0
		// gives 18, -16 because 0xF0 is -16 as a byte. The four 5899 requests differ only in their
		// last byte, 0 to 3.
		List<MTDensiteCommand> commands = new ArrayList<MTDensiteCommand>();
		feature.getInitializationCommands(commands);
		List<String> sent = new ArrayList<String>();
		for (MTDensiteCommand c : commands)
			sent.add(c.opcode + " " + Arrays.toString(c.message) + " " + c.commandType);
		assertEquals(Arrays.asList("5896 [23, 8] 10", "5899 [23, 11, 0] 10", "5899 [23, 11, 1] 10", "5899 [23, 11, 2] 10",
				"5899 [23, 11, 3] 10", "325 [1, 69] 10", "4848 [18, -16] 10", "4853 [18, -11, 0] 10", "4853 [18, -11, 1] 10",
				"4840 [18, -24, 0] 10", "4840 [18, -24, 1] 10", "5902 [23, 14] 10"), sent);
		// Only a request with a reply maps to an opcode: 5896 is answered by 5897 (0x1709, the
		// CONFIG frame of the other tests), and 5897 itself has no reply, so it gives -1.
		assertEquals(5897, feature.getReceptionOpcode(5896));
		assertEquals(-1, feature.getReceptionOpcode(5897));
	}

	@Test
	public void cardMessagesUpdateValuesAndWidgets() {
		// 1709: meter mode 1, target 23, window 3 s, gating 1, monitoring on, markers 0 and 2, programs 1 and 2
		assertTrue(host.card(1, 0xB9, 0x53, 0x35));
		// The target is stored as its choice index, 22, whose label is -23.
		assertEquals(Arrays.asList(1, 22, 2, 1, 1), Arrays.asList(value("GlobalConfigMeterMode"), value("GlobalConfigTarget"),
				value("GlobalConfigShortTermTimeWindow"), value("GlobalConfigRelativeGating"),
				value("GlobalConfigEnableLoudnessMonitoring")));
		assertEquals(Arrays.asList(1, 0, 1, 0), Arrays.asList(value("GlobalConfigSegmentMarker0"),
				value("GlobalConfigSegmentMarker1"), value("GlobalConfigSegmentMarker2"), value("GlobalConfigSegmentMarker3")));
		assertEquals(Arrays.asList(1, 1, 0, 0), Arrays.asList(value("GlobalConfigProgramControl0"),
				value("GlobalConfigProgramControl1"), value("GlobalConfigProgramControl2"), value("GlobalConfigProgramControl3")));
		// a preset meter mode locks the target, window, gating and unit
		assertEquals(false, host.active.get("GlobalConfigShortTermTimeWindow_INFO"));
		assertEquals(false, host.active.get("GlobalConfigUnit_INFO"));
		MTChoiceInfo target = (MTChoiceInfo) value("GlobalConfigTarget_INFO");
		assertFalse(target.isActive);
		// Under the preset mode the target labels carry the LUFS unit.
		assertEquals("-23 LUFS", target.choices[22].label);
		// 0xBD differs from 0xB9 only in bit 2; it is the byte the panels test writes for Custom
		// (index 5). The unlocked fields then follow the frame's own unit, and the label reads
		// LKFS.
		host.card(1, 0xBD, 0x53, 0x35);
		assertEquals(true, host.active.get("GlobalConfigRelativeGating_INFO"));
		assertEquals("-23 LKFS", ((MTChoiceInfo) value("GlobalConfigTarget_INFO")).choices[22].label);

		// 170C: program 1 in manual mode, coding mode 3/2, channels 1 to 6 with an error on LFE
		assertTrue(host.card(2, 1, 10 << 2, 3, 0, 1, 2, 0x83, 4, 5));
		// The coding mode sits above the two low bits of the second byte, so 10 << 2 reads back as
		// 10 with operation mode 0. The LFE byte 0x83 reads back as 3, with bit 7 kept apart.
		assertEquals(Arrays.asList(0, 10, 3), Arrays.asList(value("PGMOperationMode1"), value("PGMManualCodingMode1"),
				value("PGMLFEInputChannel1")));
		// Manual mode unlocks the coding mode; in this coding mode LFE is locked while Rs stays
		// usable.
		assertEquals(true, host.active.get("PGMManualCodingMode1_INFO"));
		assertEquals(false, host.active.get("PGMLFEInputChannel1_INFO"));
		assertEquals(true, host.active.get("PGMRsInputChannel1_INFO"));
		// The channel whose byte had bit 7 set is painted red; the other channels stay black.
		assertArrayEquals(new int[] { 255, 0, 0 }, ((MTParamInfo) value("PGMLFEInputChannel1_INFO")).color);
		assertArrayEquals(new int[] { 0, 0, 0 }, ((MTParamInfo) value("PGMLeftInputChannel1_INFO")).color);
		// A program in manual mode has no keypad.
		assertEquals(false, ((Map<?, ?>) value("GlobalConfigProgramSelectButton1")).get("keypad"));

		// program 2 follows path 1, which uses its probe (configuration 4: keys 1 to 4)
		host.card(2, 2, 1, 3, 0, 1, 2, 3, 4, 5);
		// Following a path locks the manual coding mode.
		assertEquals(false, host.active.get("PGMManualCodingMode2_INFO"));
		assertTrue(host.card(5, 0x04));
		assertTrue(host.card(6, 0x80 | 9));
		assertTrue(host.card(4, 0, 0, 0, 0, 0, 0, 0, 0, 0x80));
		assertTrue(host.card(7, 0, 0, 24, 0, 0, 0, 10, 0));
		Map<?, ?> keypad = (Map<?, ?>) value("GlobalConfigProgramSelectButton2");
		// The keypad map joins the probe frames: keys 1 to 4 exist, key 3 is selected, and
		// dialnorm and coding mode come as display strings.
		assertEquals(Arrays.asList(true, true, false, 3, "-24 dBFS", "3/2"), Arrays.asList(keypad.get("keypad"),
				keypad.get("key4"), keypad.get("key5"), keypad.get("selected-key"), keypad.get("dialnorm"),
				keypad.get("coding-mode")));
		// Turning the audio option off locks the operation mode, checked here on index 3.
		feature.setAudioOptionEnabled(false);
		assertEquals(false, host.active.get("PGMOperationMode3_INFO"));

		// 0146: paused, then running; 0143: the segment name
		host.card(3, 0x02);
		// A running byte of 0x02 shows as 0 (paused), and 0x00 shows as 1 (running).
		assertEquals(0, value("GlobalConfigRunningButton"));
		host.card(3, 0x00);
		assertEquals(1, value("GlobalConfigRunningButton"));
		// The segment name is read from the bytes after a leading 0.
		assertTrue(host.card(323, 0, 'N', 'e', 'w', 's'));
		assertEquals("News", value("dSegmentName"));
		// A frame the feature does not handle and a frame with no data both return false.
		assertFalse(host.card(8, 0));
		assertFalse(host.card(1));
	}

	@Test
	public void settersBuildCardWrites() {
		// nothing to patch before the card's frames
		assertFalse(feature.setParam("GlobalConfigTarget", "SET", 22));
		host.card(1, 0xB9, 0x53, 0x35);
		host.card(2, 1, 10 << 2, 3, 0, 1, 2, 3, 4, 5);
		host.card(3, 0);
		int from = host.toCard.size();
		assertTrue(feature.setParam("GlobalConfigTarget", "SET", 23));
		assertTrue(feature.setParam("GlobalConfigMeterMode", "SET", 2));
		feature.setParam("GlobalConfigProgramControl2", "SET", 1);
		feature.setParam("PGMOperationMode1", "SET", 2);
		feature.setParam("PGMLeftInputChannel1", "SET", 7);
		feature.setParam("GlobalConfigProgramSelectButton1", "SET", "3");
		feature.setParam("GlobalConfigRunningButton", "SET", 0);
		feature.setParam("GlobalConfigResetButton", "SET", 0);
		feature.setParam("dSegmentName", "SET", " News ");
		// 0xB9 0x53 0x35 are -71, 83, 53 as signed bytes. The target write changes only the first
		// byte, to 0xC1 (-63). The program-control write keeps -71 and 83 and adds bit 6 to the
		// third byte, 0x35 + 0x40 = 0x75 = 117. This shows each write starts again from the card's
		// frame and not from earlier writes. Key "3" is sent as 2, the name is trimmed to ASCII 78
		// 101 119 115, and running 0 goes out as 2.
		assertEquals(Arrays.asList("5898 [23, 10, -63, 83, 53] GlobalConfigTarget",
				"5898 [23, 10, -62, 106, 53] GlobalConfigMeterMode",
				"5898 [23, 10, -71, 83, 117] GlobalConfigProgramControl2",
				"5901 [23, 13, 1, 42, 3, 0, 1, 2, 3, 4, 5] PGMOperationMode1",
				"5901 [23, 13, 1, 40, 3, 7, 1, 2, 3, 4, 5] PGMLeftInputChannel1",
				"5901 [23, 13, 1, 40, 2, 0, 1, 2, 3, 4, 5] GlobalConfigProgramSelectButton1",
				"327 [1, 71, 2] GlobalConfigRunningButton", "327 [1, 71, 1] GlobalConfigResetButton",
				"327 [1, 71, 1] dSegmentReset", "324 [1, 68, 0, 78, 101, 119, 115] dSegmentName"), written(from));

		// out of range (target, operation mode), GET, a key outside 1..8, an unknown id: nothing written
		from = host.toCard.size();
		feature.setParam("GlobalConfigTarget", "SET", 31);
		feature.setParam("GlobalConfigTarget", "GET", 3);
		feature.setParam("PGMOperationMode1", "SET", 3);
		feature.setParam("GlobalConfigProgramSelectButton1", "SET", "9");
		assertFalse(feature.setParam("Unknown", "SET", 1));
		assertTrue(written(from).isEmpty());

		// a handler list replaces the default handlers
		LoudnessControlFeature only = new LoudnessControlFeature(host, 4);
		// With an explicit handler list only the listed ids are handled, so the target is refused
		// even after a frame has arrived.
		only.setParamIDHandlerList(Arrays.asList("GlobalConfigUnit"));
		only.initFeature();
		only.processMessage(1, FakeHost.bytes(0xB9, 0x53, 0x35), new HashMap<Object, Object>());
		assertFalse(only.setParam("GlobalConfigTarget", "SET", 3));
		// the unit is bit 7, beside the gating (bits 4-5), which stays 1
		assertTrue(only.setParam("GlobalConfigUnit", "SET", 1));
		// 0x53 | 0x80 = 0xD3 = 211, written as -45; the first and third bytes stay as the card
		// sent them.
		assertEquals(Arrays.asList("5898 [23, 10, -71, -45, 53] GlobalConfigUnit"), written(from));
	}
}
