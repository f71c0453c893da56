/*
 * A runnable example acts as the card service that owns an AlarmsFeature, printing each alarm
 * event and client update it receives. main builds a two-level tree, shows that a dispatch before
 * register yields no event, then dispatches, applies a client command, removes a leaf and a group,
 * and saves and reloads two settings. The service reports itself initialized, has no opcodes, and
 * drops card messages.
 */
package com.briberia.feature.examples;

import com.briberia.feature.alarm.common.AlarmsFeature;
import com.briberia.feature.alarm.util.FeatureAlarmsHandler.AlarmStatus;
import com.briberia.feature.alarm.util.FeatureAlarmsHandler.AlarmType;
import com.briberia.feature.api.ServiceFeature;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.ServiceAlarmCommand;
import com.briberia.icontrol.service.ServiceAlarmHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the card service that owns an AlarmsFeature: builds a small alarm tree, registers it,
 * dispatches and removes alarms, and saves and reloads the feature's settings.
 */
public class AlarmsExample implements AlarmsFeature.AlarmsFeatureContainer, ServiceAlarmHandler.Listener {

	public static void main(String[] args) {
		AlarmsExample service = new AlarmsExample();
		AlarmsFeature feature = new AlarmsFeature(1, service, "AMX-3981", "S1", new ServiceAlarmHandler());
		feature.createGroup("GRP_VIDEO", "Video");
		feature.createGroup("GRP_REF", "Reference", "GRP_VIDEO");
		feature.createLeafAlarm("IN_PRESENT", "Input present", AlarmType.STATUS, "GRP_VIDEO", true);
		feature.createLeafAlarm("IN_TEXT", "Input text", AlarmType.STATUS_TEXT, "GRP_VIDEO", true);
		feature.createLeafAlarm("REF_OVERALL", "Reference", AlarmType.OVERALLSTATUS, "GRP_REF", true);
		System.out.println("tree: " + feature.getParameter("dServiceAlarmGroup"));

		// This dispatch comes before register, so no alarm event is printed for it; the same
		// dispatch after register prints one.
		feature.dispatchAlarm("IN_PRESENT", AlarmStatus.ERROR);
		System.out.println("registered: " + feature.register());
		feature.dispatchAlarm("IN_PRESENT", AlarmStatus.ERROR);
		feature.dispatchAlarm("IN_TEXT", AlarmStatus.WARNING, "Line 21 busy");
		// The command goes through the same rAlarmCmdsKey path that client commands take, with
		// false as its last argument on IN_TEXT, which was created with true.
		feature.setParameter("rAlarmCmdsKey", "SET", new ServiceAlarmCommand("IN_TEXT", 0, null, false));

		feature.removeLeafAlarm("IN_TEXT");
		// GRP_REF goes together with its leaf REF_OVERALL; GRP_VIDEO keeps IN_PRESENT.
		feature.removeAlarmGroup("GRP_REF");
		System.out.println("after removals: " + feature.getParameter("dServiceAlarmGroup"));

		ServiceFeature.SettingsHandler settings = feature.new SettingsHandler();
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("logging", Boolean.TRUE);
		values.put("level", Integer.valueOf(7));
		// Writes the settings file for token S1 into the working directory; unlike the test, the
		// example leaves it in place.
		settings.saveSettings(values);
		System.out.println("settings reloaded: " + settings.loadSettings());
	}

	public void publishAlarmEvents(ServiceAlarmCommand[] commands) {
		for (ServiceAlarmCommand command : commands)
			System.out.println("alarm event: " + command);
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
		System.out.println("to clients: " + statePath + " = " + param);
	}
}
