// Stand-in for the platform's ServiceAlarm2: one leaf alarm of a service's alarm tree.
package com.briberia.icontrol.service;

import java.io.Serializable;

public class ServiceAlarm2 implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Status of an alarm that has not been dispatched yet. */
	public static final int STATUS_UNKNOWN = -2;

	private final String key;
	private final String name;
	private final String deviceName;
	private int currentStatus = STATUS_UNKNOWN;
	private String text;
	private long timecode;
	private boolean logEnabled;

	public ServiceAlarm2(String key, String name, String deviceName) {
		this.key = key;
		this.name = name;
		this.deviceName = deviceName;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(int status) {
		currentStatus = status;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	public String toString() {
		return key + "=" + currentStatus + (text == null ? "" : " (" + text + ")");
	}
}
