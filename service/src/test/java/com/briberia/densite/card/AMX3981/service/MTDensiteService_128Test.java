/*
 * Tests MTDensiteService_128 through the Service subclass. Service starts the service on a
 * firmware string, records every command sent over its card link and every key its client proxy is
 * told of, and counts audio delay runs. Card messages go in through card(), which feeds the base's
 * cardMessage. Client requests go through the proxy, and the tests read results back with value().
 * Each test builds its own service with registered(), so no state carries between tests except the
 * lipsync system property, which the first test clears when it is done.
 */
package com.briberia.densite.card.AMX3981.service;

import static org.junit.Assert.*;

import com.briberia.densite.card.AMX3981.ui.AMX3981_128;
import com.briberia.densite.card.MuxDemux3XX1.service.Common_3901StaticParameters;
import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.icontrol.beans.MTCheckBox;
import com.briberia.icontrol.beans.MTLabel;
import com.briberia.icontrol.beans.MTPanel;
import com.briberia.icontrol.service.IC_StringKeys;
import com.briberia.icontrol.service.LEX;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTGenProxy;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTStatusInfo;
import com.briberia.icontrol.service.ServiceAlarmGroup;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Comment;
import net.jini.lookup.entry.Name;
import net.jini.lookup.entry.ServiceInfo;
import net.jini.lookup.entry.UIDescriptor;

import org.junit.Test;

public class MTDensiteService_128Test {
	/**
	 * Index i is the converter of AES i+1; a value of 1 means on and 0 means off.
	 */
	static final String[] SRC = MTDensiteService_128.AUD_SAMPLE_RATE_CONV_AES;
	/** The base's input status message, its first byte the input format (the stand-in's opcode). */
	static final int INPUT_STATUS = 4098;
	/** The base's metadata report: flags, then the SD lines of the timecode, the metadata and the AFD (the stand-in's opcode). */
	static final int METADATA_STATUS = 4100;

	/** The service started on a firmware, with a card link and a client proxy that record what they get. */
	static class Service extends MTDensiteService_128 {
		/**
		 * Kept in send order, so the tests can check a command by its position.
		 */
		final List<MTDensiteCommand> writes = new ArrayList<MTDensiteCommand>();
		/**
		 * Duplicates are kept, so Collections.frequency on this list counts how many times a key
		 * was published.
		 */
		final List<Object> changed = new ArrayList<Object>();
		final MTGenProxy proxy;
		/**
		 * Counts the calls to the processAudioDelay override below; the tests use it to see when a
		 * converter status was processed.
		 */
		int audioDelays;

		/**
		 * The card link and the client are in place before start, so anything start-up sends or
		 * publishes is recorded.
		 */
		Service(String firmware) throws RemoteException {
			// CardLink has one method, send, so the list's add method can serve as the link.
			setCardLink(writes::add);
			proxy = new MTGenProxy(this, null) {
				// Records the keys, then lets the proxy handle the change as usual.
				public void parametersChanged(Collection<?> keys) {
					changed.addAll(keys);
					super.parametersChanged(keys);
				}
			};
			addClient(proxy);
			start(firmware);
		}

		protected void processAudioDelay(Map exMap, boolean force) {
			audioDelays++;
		}

		/**
		 * Packs a packet the way the card sends one, high opcode byte first. For 4230 that gives
		 * 16, then (byte) 134 = -122, then each arg cut to its low 8 bits.
		 */
		void card(int opcode, int... args) {
			byte[] b = new byte[2 + args.length];
			b[0] = (byte) (opcode >> 8);
			b[1] = (byte) opcode;
			for (int i = 0; i < args.length; i++)
				b[2 + i] = (byte) args[i];
			cardMessage(b);
		}

		/**
		 * Null when the key has no parameter, which lets the tests check that a refused choice was
		 * never stored.
		 */
		Object value(String key) {
			MTParameter p = (MTParameter) getParameter(key);
			return p == null ? null : p.getValue();
		}

		ServiceAlarmGroup root() {
			return rootAlarm;
		}

		/**
		 * List equality compares the elements in order, so the alarm group must hold exactly these
		 * alarms, in this order.
		 */
		List<Object> alarms(int from, int to) {
			return Arrays.<Object>asList(alarms).subList(from, to);
		}

		/**
		 * Joins five fields with spaces so one string can match a row of the firmware table.
		 */
		String state() {
			return serviceVersion + " " + lipsyncSupported + " " + deprecated + " " + canProcessUpdate + " "
					+ loudnessMeterMetadataSupported;
		}

		void metadata(boolean tc, int tcLine, boolean dup, boolean md, int mdLine, boolean afd, int afdLine, boolean vli,
				boolean afdPass) {
			// Sets the bits the base reads from the metadata report: 1 timecode, 2 duplicate, 4
			// metadata, 8 AFD, 16 VLI, 32 AFD pass. For example, timecode plus AFD gives 1|8 = 9.
			int flags = (tc ? 1 : 0) | (dup ? 2 : 0) | (md ? 4 : 0) | (afd ? 8 : 0) | (vli ? 16 : 0) | (afdPass ? 32 : 0);
			// The base reads the bytes after the flags as the timecode line, the metadata line and
			// the AFD line, in that order.
			card(METADATA_STATUS, flags, tcLine, mdLine, afdLine);
		}
	}

	static Service registered(String firmware) throws RemoteException {
		Service s = new Service(firmware);
		s.register();
		return s;
	}

	/**
	 * Each row is one firmware version and its expected registration; the last part of the test
	 * checks that card messages are dropped for an unsupported firmware.
	 */
	@Test
	public void registrationPerFirmwareVersion() throws Exception {
		// firmware, lipsync factory, state (service version, lipsync, deprecated, updates, loudness meter metadata), panel
		Object[][] cases = {
				{ "0.5.0", true, "200 false false true true", "AMX3981_128_2" },
				{ "9.0.9", false, "100 false false true true", "AMX3981_128" },
				{ "9.0.10", false, "-1 false false false true", "FirmwareWarningPanel" },
				{ "9.1.2", true, "910 true false true true", "AMX3981_128_910" },
				{ "1.4.0", false, "100 false false true true", "AMX3981_128" },
				{ "2.0.0", true, "200 true false true true", "AMX3981_128_201" },
				{ "2.0.3", false, "201 true false true true", "AMX3981_128_2" },
				{ "2.1.0", true, "201 true false true true", "AMX3981_128_201" },
				{ "3.0", false, "300 true false true false", "AMX3981_128_300" },
				{ "3.1.4", false, "310 true true true false", "AMX3981_128_300" },
				{ "4.0.0", false, "-1 false false false true", "FirmwareWarningPanel" } };
		try {
			for (Object[] c : cases) {
				// The property is set before the service is built, so the start-up check sees this
				// row's value. Boolean.getBoolean treats only "true" as true.
				System.setProperty("icontrol.lipsync.factory", c[1].toString());
				Service s = new Service((String) c[0]);
				// The entries come back in createEntries' order: Name, Comment, ServiceInfo, then
				// UIDescriptor.
				Entry[] entries = s.register();
				assertEquals(c[0] + "", c[2], s.state());
				assertEquals("AMX-3981", ((Name) entries[0]).name);
				assertEquals("3G/HD/SD 8 AES Audio & Metadata Embedder", ((Comment) entries[1]).comment);
				assertEquals("0922-0100-100", ((ServiceInfo) entries[2]).model);
				UIDescriptor ui = (UIDescriptor) entries[3];
				assertEquals(c[3], ui.role);
				assertEquals(Collections.singleton(c[3]), ui.attributes);
				// Every row, the warning rows included, unmarshals the same panel class; only the
				// role and the attribute vary.
				assertEquals(AMX3981_128.class, ui.factory.get());
			}
		} finally {
			// Cleared so the other tests run without the property set.
			System.clearProperty("icontrol.lipsync.factory");
		}
		// an unsupported firmware's card messages are not processed
		Service s = registered("4.0.0");
		// 4230 is the converter status opcode. With canProcessUpdate false, cardMessage returns
		// before parsing, so no parameter appears and no delay runs.
		s.card(4230, 0);
		assertNull(s.getParameter(SRC[0]));
		assertEquals(0, s.audioDelays);
	}

	@Test
	public void initializationCommandsEndWithTheConverterStatusRequest() throws Exception {
		Service s = registered("3.0.0");
		s.initializeCard();
		assertTrue(s.writes.size() > 1);
		MTDensiteCommand last = s.writes.get(s.writes.size() - 1);
		// The opcode is taken from the first two bytes: 16 * 256 + (-123 & 0xff) = 4096 + 133 =
		// 4229.
		assertArrayEquals(new byte[] { 16, -123 }, last.message);
		assertEquals(4229, last.opcode);
		assertEquals(10, last.commandType);

		s = registered("4.0.0");
		s.initializeCard();
		// An unsupported firmware sends no command at all.
		assertEquals(0, s.writes.size());
	}

	@Test
	public void converterStatusReachesTheClients() throws Exception {
		Service s = registered("3.0.0");
		// bits 0 and 2 set: AES 1 and 3 off, the others on
		s.card(4230, 0x05);
		for (int i = 0; i < 8; i++)
			assertEquals(SRC[i], i == 0 || i == 2 ? 0 : 1, s.value(SRC[i]));
		assertEquals(8, s.changed.size());
		assertEquals(1, s.audioDelays);
		// the same status: nothing changed, the delay processed again
		s.changed.clear();
		// The values are unchanged, so nothing is published, but the delay still runs on every
		// converter status.
		s.card(4230, 0x05);
		assertEquals(0, s.changed.size());
		assertEquals(2, s.audioDelays);
		// AES 1 turned on
		s.card(4230, 0x04);
		assertEquals(Arrays.asList(SRC[0]), s.changed);
		assertEquals(1, s.value(SRC[0]));
		// another opcode is not this service's
		s.card(4232, 0xff);
		assertEquals(Arrays.asList(SRC[0]), s.changed);
		assertEquals(3, s.audioDelays);
	}

	@Test
	public void clientSetWritesTheConverterByteBuiltOnTheLastStatus() throws Exception {
		Service s = registered("3.0.0");
		s.card(4230, 0x05);
		// AES 2 off sets bit 1
		s.proxy.setParameter(SRC[1], "SET", 0);
		// AES 3 on clears bit 2 before the card's reply, keeping AES 2 off
		s.proxy.setParameter(SRC[2], "SET", 1);
		assertEquals(2, s.writes.size());
		assertEquals(4231, s.writes.get(0).opcode);
		// The opcode is 16 * 256 + 135 = 4231. Setting bit 1 on the reported 0x05 gives 0x07.
		assertArrayEquals(new byte[] { 16, -121, 0x07 }, s.writes.get(0).message);
		// Clearing bit 2 of 0x07 gives 0x03, so each write builds on the previous write's byte
		// rather than on the card's last status alone.
		assertArrayEquals(new byte[] { 16, -121, 0x03 }, s.writes.get(1).message);
		// nothing to send: a GET, a value out of range, a key without handler
		s.proxy.setParameter(SRC[3], "GET", 0);
		s.proxy.setParameter(SRC[3], "SET", 2);
		// The base finds no handler for dRearType and returns without sending anything.
		s.proxy.setParameter("dRearType", "SET", 1);
		assertEquals(2, s.writes.size());
	}

	@Test
	public void mapInfosAndInputFormat() throws Exception {
		Service s = registered("3.0.0");
		assertEquals("SD Insertion Line", ((MTChoiceInfo) s.value("vTCLine_INFO")).name);
		MTChoiceInfo op = (MTChoiceInfo) s.value("vTCOp_INFO");
		assertEquals(LEX.GenericKeys[19], op.choices[0].label);
		assertEquals(LEX.GenericKeys[75], op.choices[1].label);
		MTStatusInfo rear = (MTStatusInfo) s.value("dRearType_INFO");
		assertEquals(LEX.GenericTitles[31], rear.name);
		for (int i = 0; i < rear.status.length; i++)
			assertEquals(i > 7 ? 3 : 1, rear.status[i].level);
		assertSame(Common_3901StaticParameters.onOffStatus, ((MTStatusInfo) s.value("dDVITCMonitoring_INFO")).status);
		for (int i = 0; i < 4; i++) {
			MTChoiceInfo ralm = (MTChoiceInfo) s.value(IC_StringKeys.METER_ENABLED_INFO[i]);
			assertEquals("RALM " + (i + 1), ralm.name);
			// Nine choices: Off plus one per AES input.
			assertEquals(9, ralm.choices.length);
		}

		// HD relabels the second insertion choice, SD (format 0 or 1) sets it back
		s.card(INPUT_STATUS, 2);
		assertTrue(s.changed.contains("vTCOp_INFO"));
		assertEquals("BOTH", ((MTChoiceInfo) s.value("vTCOp_INFO")).choices[1].label);
		s.card(INPUT_STATUS, 1);
		assertEquals(LEX.GenericKeys[75], ((MTChoiceInfo) s.value("vTCOp_INFO")).choices[1].label);
	}

	@Test
	public void insertionWarningCodes() throws Exception {
		Service s = registered("3.0.0");
		s.card(INPUT_STATUS, 0); // SD 525: the VLI line is 14
		// tc, tc line, duplicate, md, md line, afd, afd line, vli, afd pass -> code
		Object[][] cases = {
				{ true, 12, false, false, 0, true, 12, false, false, 1 },
				{ true, 12, true, false, 0, true, 14, false, false, 1 },
				{ true, 12, false, true, 12, false, 0, false, false, 2 },
				{ false, 0, false, true, 14, false, 0, true, false, 3 },
				{ true, 12, false, true, 12, true, 12, false, false, 4 },
				{ true, 12, true, true, 14, true, 14, false, false, 4 },
				{ false, 0, false, false, 0, true, 20, false, false, 5 },
				{ false, 0, false, true, 14, false, 0, false, false, 6 },
				{ false, 0, false, true, 20, true, 21, false, false, 7 },
				{ false, 0, false, false, 0, false, 0, true, false, 8 },
				{ false, 0, false, true, 20, false, 0, false, false, 9 },
				{ true, 12, false, false, 0, false, 0, false, true, 10 },
				{ true, 12, false, true, 20, false, 0, false, true, 11 },
				{ true, 12, false, false, 0, false, 0, false, false, 12 },
				{ false, 0, false, false, 0, false, 0, false, false, 0 } };
		// Each report carries every setting, so no row depends on the one before it; only the SD
		// 525 format set above is shared.
		for (Object[] c : cases) {
			s.metadata((Boolean) c[0], (Integer) c[1], (Boolean) c[2], (Boolean) c[3], (Integer) c[4], (Boolean) c[5],
					(Integer) c[6], (Boolean) c[7], (Boolean) c[8]);
			assertEquals(Arrays.toString(c), c[9], s.value("dWarningLineInsert"));
		}
		// SD 625: the VLI line is 11
		s.card(INPUT_STATUS, 1);
		s.metadata(false, 0, false, true, 11, false, 0, false, false);
		assertEquals(6, s.value("dWarningLineInsert"));
		// published only when it changes
		int published = Collections.frequency(s.changed, "dWarningLineInsert");
		s.metadata(false, 0, false, true, 11, false, 0, false, false);
		// Repeating the report leaves the code the same, so the key is not published again.
		assertEquals(published, Collections.frequency(s.changed, "dWarningLineInsert"));
		// HD clears it
		s.card(INPUT_STATUS, 2);
		assertEquals(0, s.value("dWarningLineInsert"));
	}

	@Test
	public void clientTimecodeAndRalmSettings() throws Exception {
		Service s = registered("3.0.0");
		s.card(INPUT_STATUS, 0);
		s.metadata(false, 12, false, false, 0, true, 0, false, false);
		assertEquals(5, s.value("dWarningLineInsert"));
		// timecode on, then moved to the AFD's line 0 (the only choice): a conflict
		s.proxy.setParameter("vTCOp", "SET", 1);
		assertEquals(1, s.value("vTCOp"));
		assertEquals(5, s.value("dWarningLineInsert"));
		s.proxy.setParameter("vTCLine", "SET", 0);
		assertEquals(0, s.value("vTCLine"));
		// The warning changes only once the timecode line is set as well as turned on.
		assertEquals(1, s.value("dWarningLineInsert"));
		// outside the choices: refused
		s.proxy.setParameter("vTCOp", "SET", 2);
		s.proxy.setParameter("vTCLine", "SET", 1);
		s.proxy.setParameter(IC_StringKeys.METER_ENABLED[2], "SET", 9);
		// Refused values keep the old ones: 2 is outside vTCOp's 0 to 1, 1 is past vTCLine's
		// single choice, 9 is past the nine RALM choices, and METER_ENABLED[2] has never been set.
		assertEquals(Arrays.asList(1, 0, null), Arrays.asList(s.value("vTCOp"), s.value("vTCLine"),
				s.value(IC_StringKeys.METER_ENABLED[2])));
		s.proxy.setParameter(IC_StringKeys.METER_ENABLED[2], "SET", 8);
		assertEquals(8, s.value(IC_StringKeys.METER_ENABLED[2]));
		s.proxy.setParameter("vTCOp", "SET", 0);
		assertEquals(5, s.value("dWarningLineInsert"));
		// These settings only publish parameters; none of them sends a command to the card.
		assertTrue(s.writes.isEmpty());
	}

	@Test
	public void aesPresenceAlarmsUnderTheAudioGroup() throws Exception {
		Service s = registered("3.0.0");
		ServiceAlarmGroup pres = null;
		// The first subgroup of the root is taken as the audio group; if no presence group is
		// found, pres stays null and the test fails on it.
		for (Object o : ((ServiceAlarmGroup) s.root().getSubGroup().get(0)).getSubGroup())
			if (o instanceof ServiceAlarmGroup && ((ServiceAlarmGroup) o).getKey().equals("GRP_AES_PRESENCE"))
				pres = (ServiceAlarmGroup) o;
		assertEquals("AES Presence", pres.getName());
		assertEquals("Audio", pres.getParentGroup().getName());
		assertEquals(s.alarms(8, 16), pres.getSubGroup());
	}

	@Test
	public void panelShowsAndSetsTheService() throws Exception {
		Service s = registered("3.0.0");
		s.card(4230, 0x05);
		AMX3981_128 panel = new AMX3981_128();
		panel.setProxy(s.proxy);
		List<String> keys = new ArrayList<String>();
		for (Object o : panel.getComponentsList())
			keys.add(((MTPanel) o).getParamID());
		List<String> expected = new ArrayList<String>(Arrays.asList(SRC));
		expected.addAll(Arrays.asList("vTCLine", "vTCOp", "dDVITCMonitoring", "dWarningLineInsert", "dRearType"));
		expected.addAll(Arrays.asList(IC_StringKeys.METER_ENABLED));
		// The panel lists its items in insertion order: the eight converters, the five timecode
		// and rear items, then the four RALM choices.
		assertEquals(expected, keys);
		MTCheckBox aes2 = (MTCheckBox) panel.getComponentsList().get(1);
		assertTrue(aes2.isSelected());
		assertFalse(((MTCheckBox) panel.getComponentsList().get(0)).isSelected());
		s.card(INPUT_STATUS, 0);
		s.metadata(true, 12, false, false, 0, false, 0, false, false);
		assertEquals("12", ((MTLabel) panel.getComponentsList().get(11)).getText());

		// the user turns AES 2's converter off; the card reports it back
		aes2.doClick();
		// The click sets bit 1 on the last status, 0x05, giving 0x07, the same byte a client set
		// writes.
		assertArrayEquals(new byte[] { 16, -121, 0x07 }, s.writes.get(0).message);
		// Only the card's reply updates the parameter, and the checkbox follows it.
		s.card(4230, 0x07);
		assertEquals(0, s.value(SRC[1]));
		assertFalse(aes2.isSelected());
	}
}
