// Stand-in for the platform's ServiceAlarmHandler: creates a service's alarms, records their status
// changes as commands, and keeps the alarm tree and the alarms published to the clients.
package com.briberia.icontrol.service;

import com.briberia.icontrol.service.alarm.StatusLogAlarm;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceAlarmHandler {
	/** What the owner of alarms (the service) must be, to be told of their changes. */
	public interface Listener {
		public void publishAlarmEvents(ServiceAlarmCommand[] commands);
	}

	private final Map<String, ServiceAlarmGroup> rootAlarms = new LinkedHashMap<String, ServiceAlarmGroup>();
	private final Set<ServiceAlarm2> published = new LinkedHashSet<ServiceAlarm2>();
	private ServiceAlarmCommand overallStatusCommand;
	private ServiceAlarmCommand overallStatusDatabaseCommand;

	public static StatusLogAlarm createStatusLogAlarm(String key, String name, String device, Map<String, ServiceAlarm2> alarms) {
		return put(new StatusLogAlarm(key, name, device), alarms);
	}

	public static StatusLogAlarm createTextAlarm(String key, String name, String device, Map<String, ServiceAlarm2> alarms) {
		return put(new StatusLogAlarm(key, name, device), alarms);
	}

	/** An alarm whose status is the worst of the alarms it sums up, with the given severity levels. */
	public static StatusLogAlarm createOverallStatusAlarm(String key, String name, String device, byte errorLevel,
			boolean errorEnabled, byte warningLevel, boolean warningEnabled, Map<String, ServiceAlarm2> alarms) {
		return put(new StatusLogAlarm(key, name, device), alarms);
	}

	/** The same, for an alarm that also carries a text of the given number of lines. */
	public static StatusLogAlarm createOverallStatusAlarm(String key, String name, String device, int textLines,
			byte errorLevel, boolean errorEnabled, byte warningLevel, boolean warningEnabled, Map<String, ServiceAlarm2> alarms) {
		return put(new StatusLogAlarm(key, name, device), alarms);
	}

	private static StatusLogAlarm put(StatusLogAlarm alarm, Map<String, ServiceAlarm2> alarms) {
		alarms.put(alarm.getKey(), alarm);
		return alarm;
	}

	/** A status change that keeps the alarm's text. */
	public void dispatchAlarm(ServiceAlarm2 alarm, int status, List<ServiceAlarmCommand> commands) {
		dispatchAlarm(alarm, status, alarm.getText(), commands);
	}

	/** A status change with its text (null for none). */
	public void dispatchAlarm(ServiceAlarm2 alarm, int status, String text, List<ServiceAlarmCommand> commands) {
		alarm.setCurrentStatus(status);
		alarm.setText(text);
		commands.add(new ServiceAlarmCommand(alarm.getKey(), status, text, alarm.isLogEnabled()));
	}

	public void publishGSMAlarm(ServiceAlarm2 alarm) {
		published.add(alarm);
	}

	public void unpublishGSMAlarm(ServiceAlarm2 alarm) {
		published.remove(alarm);
	}

	public boolean isPublished(ServiceAlarm2 alarm) {
		return published.contains(alarm);
	}

	public void setRootAlarm(String serviceToken, ServiceAlarmGroup root) {
		rootAlarms.put(serviceToken, root);
	}

	public ServiceAlarmGroup getRootAlarm(String serviceToken) {
		return rootAlarms.get(serviceToken);
	}

	/** A client's command for one alarm: it sets whether its changes are logged. */
	public void processAlarmConfigCommand(ServiceAlarmCommand cmd, ServiceAlarm2 alarm) {
		alarm.setLogEnabled(cmd.isLogEnabled());
	}

	public void processOverallStatusCommand(ServiceAlarmCommand cmd) {
		overallStatusCommand = cmd;
	}

	public void processOverallStatusDatabaseCommand(ServiceAlarmCommand cmd) {
		overallStatusDatabaseCommand = cmd;
	}

	public ServiceAlarmCommand getOverallStatusCommand() {
		return overallStatusCommand;
	}

	public ServiceAlarmCommand getOverallStatusDatabaseCommand() {
		return overallStatusDatabaseCommand;
	}
}
