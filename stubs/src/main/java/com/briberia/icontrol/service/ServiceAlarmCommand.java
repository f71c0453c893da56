// Stand-in for the platform's ServiceAlarmCommand: one change of an alarm (status and text), or a
// configuration command from a client for the alarm under its key ("overall_status" for the service).
package com.briberia.icontrol.service;

import java.io.Serializable;

public class ServiceAlarmCommand implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String key;
	private final int status;
	private final String text;
	private final boolean logEnabled;

	public ServiceAlarmCommand(String key, int status, String text, boolean logEnabled) {
		this.key = key;
		this.status = status;
		this.text = text;
		this.logEnabled = logEnabled;
	}

	public String getKey() {
		return key;
	}

	public int getStatus() {
		return status;
	}

	public String getText() {
		return text;
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public String toString() {
		return key + "=" + status + (text == null ? "" : " (" + text + ")");
	}
}
