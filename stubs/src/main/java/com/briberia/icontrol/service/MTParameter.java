// Stand-in for the platform's MTParameter: one value (or info object) sent between a service and its clients.
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Type of a parameter that carries any other object (a map, an array, an info). */
	public static final int OBJECT = 12;

	private Object value;
	private int type;
	private boolean enabled = true;
	private int access;

	public MTParameter(int value) {
		this(Integer.valueOf(value), 1, true, 2);
	}

	public MTParameter(boolean value) {
		this(Boolean.valueOf(value), 2, true, 2);
	}

	public MTParameter(String value) {
		this(value, 3, true, 2);
	}

	public MTParameter(Object value) {
		this(value, OBJECT, true, 2);
	}

	/** A value sent with the rate (per second) at which the service refreshes it; -1 when it has none. */
	public MTParameter(Object value, int rate) {
		this(value);
	}

	public MTParameter(Object value, int type, boolean enabled, int access) {
		this.value = value;
		this.type = type;
		this.enabled = enabled;
		this.access = access;
	}

	public Object getValue() {
		return value;
	}

	public int getType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getAccess() {
		return access;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
