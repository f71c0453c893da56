// Stand-in for the platform's ServiceAlarmGroup: a node of a service's alarm tree. Its sub-group list
// holds both its subgroups and its leaf alarms.
package com.briberia.icontrol.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServiceAlarmGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String name;
	private ServiceAlarmGroup parentGroup;
	private final List<Object> subGroup = new ArrayList<Object>();

	public ServiceAlarmGroup(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public ServiceAlarmGroup getParentGroup() {
		return parentGroup;
	}

	/** The live list of this group's subgroups and leaf alarms. */
	public List<Object> getSubGroup() {
		return subGroup;
	}

	public void addAlarmGroup(ServiceAlarmGroup group) {
		group.parentGroup = this;
		subGroup.add(group);
	}

	public void addLeafAlarm(ServiceAlarm2 alarm) {
		subGroup.add(alarm);
	}

	public void removeLeafAlarm(ServiceAlarm2 alarm) {
		subGroup.remove(alarm);
	}

	/** This group's own leaf alarm under key, or null. */
	public ServiceAlarm2 getServiceAlarmByKey(String key) {
		for (Object o : subGroup) {
			if (o instanceof ServiceAlarm2 && ((ServiceAlarm2) o).getKey().equals(key))
				return (ServiceAlarm2) o;
		}
		return null;
	}

	/** Adds the leaf alarms of this group and of all its subgroups to leaves. */
	public void toLeafAlarms(List leaves) {
		for (Object o : subGroup) {
			if (o instanceof ServiceAlarmGroup)
				((ServiceAlarmGroup) o).toLeafAlarms(leaves);
			else
				leaves.add(o);
		}
	}

	public String toString() {
		return key + subGroup;
	}
}
