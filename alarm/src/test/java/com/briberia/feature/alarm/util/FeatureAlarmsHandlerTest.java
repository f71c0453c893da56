/*
 * A unit test takes one FeatureAlarmsHandler through its whole life against a real
 * ServiceAlarmHandler: init under a parent group, leaf creation, dispatch, name checks and
 * removal, counting the commands it appends to the shared list. A second test expects init to
 * refuse a null handler.
 */
package com.briberia.feature.alarm.util;

import static org.junit.Assert.*;

import com.briberia.feature.alarm.util.FeatureAlarmsHandler.AlarmStatus;
import com.briberia.feature.alarm.util.FeatureAlarmsHandler.AlarmType;
import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.icontrol.service.ServiceAlarmCommand;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.ServiceAlarmHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FeatureAlarmsHandlerTest {
	@Test
	public void managesOneGroupOfAlarms() {
		ServiceAlarmGroup parent = new ServiceAlarmGroup("dServiceAlarmGroup", "AMX-3981");
		ServiceAlarmHandler handler = new ServiceAlarmHandler();
		Map<String, ServiceAlarm2> alarms = new HashMap<String, ServiceAlarm2>();
		List<ServiceAlarmCommand> commands = new ArrayList<ServiceAlarmCommand>();
		FeatureAlarmsHandler alarmsHandler = new FeatureAlarmsHandler("AMX-3981");
		// init adds the GRP_VLD subgroup to the parent and gets the handler, alarm map and command
		// list that later calls fill.
		alarmsHandler.init(parent, "GRP_VLD", "Line delayer", handler, alarms, commands);
		ServiceAlarmGroup group = (ServiceAlarmGroup) parent.getSubGroup().get(0);
		assertEquals("GRP_VLD", group.getKey());

		alarmsHandler.createLeafAlarm("WINDOW", "Input window", AlarmType.OVERALLSTATUS, true);
		alarmsHandler.createLeafAlarm("WINDOW_TEXT", "Input window text", AlarmType.STATUS_TEXT, false);
		ServiceAlarm2 window = group.getServiceAlarmByKey("WINDOW");
		assertTrue(handler.isPublished(window));
		assertEquals(AlarmStatus.UNKNOWN.toStatusInt(), window.getCurrentStatus());
		assertEquals("Initialized", window.getText());
		// Each new leaf is published, starts as UNKNOWN with the text Initialized and adds one
		// command: 2 after two leaves.
		assertEquals(2, commands.size());
		try {
			alarmsHandler.createLeafAlarm("WINDOW", "again", AlarmType.STATUS, true);
			fail("duplicate id");
		} catch (IllegalArgumentException expected) {
		}

		alarmsHandler.dispatchAlarm("WINDOW", AlarmStatus.UNKNOWN);
		// WINDOW is already UNKNOWN, so this dispatch adds no command and the count stays 2.
		assertEquals(2, commands.size());
		alarmsHandler.dispatchAlarm("WINDOW_TEXT", AlarmStatus.ERROR, "Out of range");
		alarmsHandler.dispatchAlarm("WINDOW", AlarmStatus.OK);
		alarmsHandler.dispatchAlarm("NO_SUCH", AlarmStatus.OK);
		// The text and OK dispatches add one command each (2 + 2 = 4), the unknown id adds none,
		// and OK reads back as status 0.
		assertEquals(4, commands.size());
		assertEquals("Out of range", commands.get(2).getText());
		assertEquals(0, window.getCurrentStatus());

		assertTrue(alarmsHandler.isAlarmNamed("WINDOW", "Input window"));
		assertFalse(alarmsHandler.isAlarmNamed("WINDOW", "Other"));
		try {
			// Unlike dispatchAlarm, which ignores an unknown id, isAlarmNamed throws on one.
			alarmsHandler.isAlarmNamed("NO_SUCH", "Input window");
			fail("unknown id");
		} catch (IllegalArgumentException expected) {
		}

		alarmsHandler.removeLeafAlarm("WINDOW");
		assertFalse(alarmsHandler.containsAlarm("WINDOW"));
		assertNull(group.getServiceAlarmByKey("WINDOW"));
		assertFalse(handler.isPublished(window));
	}

	@Test(expected = IllegalArgumentException.class)
	public void needsAHandler() {
		new FeatureAlarmsHandler("AMX-3981").init(new ServiceAlarmGroup("root", "root"), "G", "G", null,
				new HashMap<String, ServiceAlarm2>(), new ArrayList<ServiceAlarmCommand>());
	}
}
