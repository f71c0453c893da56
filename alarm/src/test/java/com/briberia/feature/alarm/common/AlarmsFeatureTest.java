/*
 * Unit tests drive an AlarmsFeature through its public calls against a real ServiceAlarmHandler
 * and a recording owner, then check the alarm tree, the events the owner received and what the
 * handler has published. Each test starts from the tree setUp builds, so no test sees another's
 * changes. Together they pin down the rules the feature keeps: dispatches count only after
 * register, unknown ids are ignored, removing a group takes its subgroups and leaves with it, and
 * duplicate ids, unknown parent groups and owners that are not listeners are refused.
 */
package com.briberia.feature.alarm.common;

import static org.junit.Assert.*;

import com.briberia.feature.alarm.util.FeatureAlarmsHandler.AlarmStatus;
import com.briberia.feature.alarm.util.FeatureAlarmsHandler.AlarmType;
import com.briberia.feature.api.ServiceFeature;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.icontrol.service.ServiceAlarmCommand;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.ServiceAlarmHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class AlarmsFeatureTest {
	/** A card service that owns the feature: it records the alarm events it is given. */
	static class Container implements AlarmsFeature.AlarmsFeatureContainer {
		/**
		 * Keeps every command in arrival order, so tests can pick events by position: index 0 is
		 * the first dispatch after register.
		 */
		final List<ServiceAlarmCommand> events = new ArrayList<ServiceAlarmCommand>();

		public void publishAlarmEvents(ServiceAlarmCommand[] commands) {
			events.addAll(Arrays.asList(commands));
		}

		public void sendMessageToCard(String type, boolean sleep, byte[] params) {
		}

		public Map<?, byte[]> getOpcodes() {
			return null;
		}

		public boolean isServiceInitialized() {
			return true;
		}

		public void sendToClients(String statePath, MTParameter param) {
		}
	}

	/** The owner the feature requires: a container that is also the alarm handler's listener. */
	static class Owner extends Container implements ServiceAlarmHandler.Listener {
	}

	/** Opens the protected opcode check of the base class to the test. */
	static class CheckedFeature extends AlarmsFeature {
		CheckedFeature(Owner owner, int opcodes) {
			super(1, owner, "AMX-3981", "S1", new ServiceAlarmHandler());
			// Sets how many opcodes verifyOpcodes expects; the opcode test builds this class with
			// 2, matching the two-entry map it accepts.
			opcodesNumber = opcodes;
		}

		void check(Map<?, Integer> opcodes) {
			verifyOpcodes(opcodes);
		}
	}

	private Owner owner;
	private ServiceAlarmHandler handler;
	private AlarmsFeature feature;

	@Before
	public void setUp() {
		owner = new Owner();
		handler = new ServiceAlarmHandler();
		// Every test gets a fresh owner, handler and feature, so events and tree changes never
		// carry over between tests.
		feature = new AlarmsFeature(1, owner, "AMX-3981", "S1", handler);
		// Builds root > GRP_VIDEO > GRP_REF, with IN_PRESENT and IN_TEXT under GRP_VIDEO and
		// REF_OVERALL under GRP_REF; IN_TEXT is the one leaf created with false as the last
		// argument.
		feature.createGroup("GRP_VIDEO", "Video");
		feature.createGroup("GRP_REF", "Reference", "GRP_VIDEO");
		feature.createLeafAlarm("IN_PRESENT", "Input present", AlarmType.STATUS, "GRP_VIDEO", true);
		feature.createLeafAlarm("IN_TEXT", "Input text", AlarmType.STATUS_TEXT, "GRP_VIDEO", false);
		feature.createLeafAlarm("REF_OVERALL", "Reference", AlarmType.OVERALLSTATUS, "GRP_REF", true);
	}

	private ServiceAlarmGroup root() {
		// The root group is read back through the feature's parameter key on each call rather than
		// kept in a field.
		return (ServiceAlarmGroup) feature.getParameter("dServiceAlarmGroup");
	}

	@Test
	public void buildsTheTreeAndPublishesDispatchesOnlyAfterRegister() {
		ServiceAlarmGroup video = (ServiceAlarmGroup) root().getSubGroup().get(0);
		assertEquals("GRP_VIDEO", video.getKey());
		assertSame(root(), video.getParentGroup());
		List<Object> leaves = new ArrayList<Object>();
		// toLeafAlarms walks the whole tree, so REF_OVERALL under the nested GRP_REF counts too: 3
		// leaves.
		root().toLeafAlarms(leaves);
		assertEquals(3, leaves.size());
		assertTrue(feature.containsAlarm("REF_OVERALL"));
		assertNull(feature.getParameter("other"));

		// Before register the dispatch leaves no event with the owner.
		feature.dispatchAlarm("IN_PRESENT", AlarmStatus.ERROR);
		assertTrue(owner.events.isEmpty());

		assertTrue(feature.register());
		// register hands the feature's own root group to the handler under the card token S1.
		assertSame(root(), handler.getRootAlarm("S1"));
		feature.dispatchAlarm("IN_PRESENT", AlarmStatus.ERROR);
		feature.dispatchAlarm("IN_TEXT", AlarmStatus.WARNING, "Line 21 busy");
		// The unknown id adds no event, so three dispatches give 2 events; ERROR arrives as status
		// 3 and WARNING as 2.
		feature.dispatchAlarm("UNKNOWN_ID", AlarmStatus.OK);
		assertEquals(2, owner.events.size());
		assertEquals("IN_PRESENT", owner.events.get(0).getKey());
		assertEquals(3, owner.events.get(0).getStatus());
		assertEquals(2, owner.events.get(1).getStatus());
		assertEquals("Line 21 busy", owner.events.get(1).getText());
	}

	@Test
	public void removesLeavesAndGroups() {
		ServiceAlarmGroup video = (ServiceAlarmGroup) root().getSubGroup().get(0);
		ServiceAlarm2 text = video.getServiceAlarmByKey("IN_TEXT");
		ServiceAlarm2 present = video.getServiceAlarmByKey("IN_PRESENT");
		feature.removeLeafAlarm("IN_TEXT");
		assertFalse(feature.containsAlarm("IN_TEXT"));
		assertNull(video.getServiceAlarmByKey("IN_TEXT"));
		// Removal also takes the leaf out of the handler's published set.
		assertFalse(handler.isPublished(text));
		// A second removal of the same id is expected to pass without an exception.
		feature.removeLeafAlarm("IN_TEXT");
		// an alarm under an unknown group key is in no group, and still goes
		feature.createLeafAlarm("LOST", "Lost", AlarmType.STATUS, "GRP_NONE", true);
		feature.removeLeafAlarm("LOST");
		assertFalse(feature.containsAlarm("LOST"));

		assertTrue(handler.isPublished(present));
		feature.createGroup("GRP_AUX", "Aux", "GRP_VIDEO");
		// Removing GRP_VIDEO takes its nested groups GRP_REF and GRP_AUX and every leaf under
		// them, leaving the root with no subgroups.
		feature.removeAlarmGroup("GRP_VIDEO");
		assertFalse(handler.isPublished(present));
		assertFalse(feature.containsAlarm("REF_OVERALL"));
		assertFalse(feature.containsGroup("GRP_REF"));
		assertFalse(feature.containsGroup("GRP_AUX"));
		assertFalse(feature.containsGroup("GRP_VIDEO"));
		assertTrue(root().getSubGroup().isEmpty());
	}

	@Test
	public void appliesClientAlarmCommands() {
		// IN_TEXT was created with false as its last argument; the command's last argument true is
		// expected to show as isLogEnabled on that leaf.
		assertTrue(feature.setParameter("rAlarmCmdsKey", null, new ServiceAlarmCommand("IN_TEXT", 0, null, true)));
		ServiceAlarmGroup video = (ServiceAlarmGroup) root().getSubGroup().get(0);
		assertTrue(video.getServiceAlarmByKey("IN_TEXT").isLogEnabled());

		ServiceAlarmCommand overall = new ServiceAlarmCommand("overall_status", 3, null, true);
		// The key overall_status names no leaf: the command goes to the handler as both its
		// overall status command and its database command, the same object each time.
		assertTrue(feature.setParameter("rAlarmCmdsKey", null, overall));
		assertSame(overall, handler.getOverallStatusCommand());
		assertSame(overall, handler.getOverallStatusDatabaseCommand());
		// A key other than rAlarmCmdsKey is refused with false.
		assertFalse(feature.setParameter("other", null, overall));
	}

	@Test
	public void rejectsBadRequests() {
		try {
			feature.createLeafAlarm("IN_PRESENT", "again", AlarmType.STATUS, "GRP_VIDEO", true);
			fail("duplicate id");
		} catch (IllegalArgumentException expected) {
		}
		try {
			feature.createGroup("GRP_X", "X", "NO_SUCH_GROUP");
			fail("unknown parent");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A plain Container is not a ServiceAlarmHandler.Listener, so the constructor refuses
			// it.
			new AlarmsFeature(1, new Container(), "AMX-3981", "S1", handler);
			fail("owner that is not a Listener");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void savesAndLoadsSettings() throws Exception {
		ServiceFeature.SettingsHandler settings = feature.new SettingsHandler();
		// The settings file is named after the token S1 and sits in the working directory; it is
		// deleted first so that loadSettings without a file returns null.
		File file = new File("S1_Alarms FeatureConfig.xml");
		file.delete();
		assertNull(settings.loadSettings());
		try {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("logging", Boolean.TRUE);
			values.put("level", Integer.valueOf(7));
			values.put("label", "dropped on load");
			settings.saveSettings(values);
			assertTrue(file.exists());
			Map<String, Object> loaded = settings.loadSettings();
			// Only the Boolean and the Integer survive the round trip: the String entry is dropped
			// on load, leaving 2 of 3.
			assertEquals(2, loaded.size());
			assertEquals(Boolean.TRUE, loaded.get("logging"));
			assertEquals(Integer.valueOf(7), loaded.get("level"));
		} finally {
			// Deleting in finally keeps a failed assertion from leaving the file behind for the
			// next run.
			file.delete();
		}
	}

	@Test
	public void checksOpcodesAndOrsArrays() {
		CheckedFeature checked = new CheckedFeature(owner, 2);
		Map<String, Integer> opcodes = new HashMap<String, Integer>();
		opcodes.put("GET", 0xffff);
		opcodes.put("SET", 4231);
		// With 2 expected opcodes, two values each at most 0xffff (65535) pass.
		checked.check(opcodes);
		// 0x10000 (65536) is one past 16 bits; this map, a null map and an empty map must each
		// throw BadOpcodesException.
		opcodes.put("SET", 0x10000);
		for (Map<String, Integer> bad : Arrays.asList(opcodes, null, new HashMap<String, Integer>())) {
			try {
				checked.check(bad);
				fail("bad opcodes " + bad);
			} catch (ServiceFeature.BadOpcodesException expected) {
			}
		}
		// ORArrays ORs element by element: {t,f,f} with {f,t,f} gives {t,t,f}; arrays of different
		// lengths throw IllegalArgumentException.
		assertArrayEquals(new boolean[] { true, true, false },
				ServiceFeature.ORArrays(new boolean[] { true, false, false }, new boolean[] { false, true, false }));
		try {
			ServiceFeature.ORArrays(new boolean[1], new boolean[2]);
			fail("sizes differ");
		} catch (IllegalArgumentException expected) {
		}
	}
}
