// Stand-in for the platform's StatusLogAlarm: a leaf alarm whose status changes can be logged.
package com.briberia.icontrol.service.alarm;

import com.briberia.icontrol.service.ServiceAlarm2;

public class StatusLogAlarm extends ServiceAlarm2 {
	private static final long serialVersionUID = 1L;

	private boolean logDBStatusChangeEnabled;

	public StatusLogAlarm(String key, String name, String deviceName) {
		super(key, name, deviceName);
	}

	public boolean isLogDBStatusChangeEnabled() {
		return logDBStatusChangeEnabled;
	}

	public void setLogDBStatusChangeEnabled(boolean enabled) {
		logDBStatusChangeEnabled = enabled;
	}
}
