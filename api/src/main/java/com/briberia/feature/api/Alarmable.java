/*
 * Declares one method through which an implementer receives an alarm group, an alarm handler, a
 * string-keyed alarm map and a command list.
 */
package com.briberia.feature.api;

import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.icontrol.service.ServiceAlarmCommand;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.ServiceAlarmHandler;

import java.util.List;
import java.util.Map;

public interface Alarmable {
	/**
	 * The map and list arrive as references, so an implementation works on the caller's own
	 * collections, not copies.
	 */
	public abstract void initAlarms(
			ServiceAlarmGroup  serviceAlarmGroup,
			ServiceAlarmHandler serviceAlarmHandler,
			Map<String, ServiceAlarm2> result,
			List<ServiceAlarmCommand> listAlarmCommands);
}
