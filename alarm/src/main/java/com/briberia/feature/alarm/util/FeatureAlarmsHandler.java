package com.briberia.feature.alarm.util;

import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.icontrol.service.ServiceAlarmCommand;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.ServiceAlarmHandler;
import com.briberia.icontrol.service.alarm.StatusLogAlarm;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Manages one alarm group under a parent group. The alarm map and command list are shared with
 * whoever passes them to init. Commands collected in the list are not published by this class.
 */
public class FeatureAlarmsHandler {

	private ServiceAlarmGroup alarmGroup;
	private String deviceName;
	private ServiceAlarmHandler serviceAlarmHandler;
	private List<ServiceAlarmCommand> alarmCommandList;
	private Map<String, ServiceAlarm2> alarms;
	private static final Logger log = Logger.getLogger(FeatureAlarmsHandler.class);
	private boolean ready = false;

		
	/** Enumeration describing the alarm status */
	public enum AlarmStatus {
		OK, WARNING, ERROR, FATAL, UNKNOWN, DISABLED;
		/**
		 * The status codes are OK=0, WARNING=2, ERROR=3, FATAL=4, DISABLED=-1 and UNKNOWN=-2; no
		 * constant maps to 1.
		 */
		public int toStatusInt() {
			switch(this) {
					case OK: return 0;
					case WARNING: return 2;
					case ERROR: return 3;
					case FATAL: return 4;
					case UNKNOWN: return -2;
					case DISABLED: return -1;
					// Every constant is covered. The default exists only because the compiler
					// requires a return on all paths.
					default: return -2;
			}
		};
	}
	
	public enum AlarmType {
	    STATUS,
	    STATUS_TEXT, 
	    OVERALLSTATUS
    };
	
	/**
	 * Allows creation of the alarms 
	 * @param cardName - device name 
	 */
	public FeatureAlarmsHandler(final String cardName) {
		setDeviceName(cardName);
	}	
	
	/**
	 * Initialise the AlarmsHandler
	 * @param group - the parent {@link ServiceAlarmGroup}
	 * @param key - key of the alarm group to create
	 * @param name - title of the alarm group to create
	 * @param handler - the {@link ServiceAlarmHandler}
	 * @param alarmsMap - the {@link Map} containing the {@link ServiceAlarm2} objects
	 * @param alarmCommandList - the {@link List} containing the {@link ServiceAlarmCommand}s for this alarm
	 */
	public void init(final ServiceAlarmGroup group, final String key, final String name, final ServiceAlarmHandler handler, final Map<String, ServiceAlarm2> alarmsMap, final List<ServiceAlarmCommand> alarmCommandList) {
		// group is not checked here. When key or name is null, no group is created and alarmGroup
		// keeps its previous value, which is null on a new instance.
		if (handler == null) throw new IllegalArgumentException("Invalid ServiceAlarmHandler");
		//create the alarm group
		if ((key != null) && (name != null)) {
			this.setAlarmGroup(new ServiceAlarmGroup(key, name));
			group.addAlarmGroup(getAlarmGroup());
		}
		setServiceAlarmHandler(handler);
		setAlarms(alarmsMap);
		setAlarmCommandList(alarmCommandList);
		// Marked ready even when no group was created.
		setReady(true);	
	}
	
	private ServiceAlarmGroup getAlarmGroup() { return alarmGroup; }
	private void setAlarmGroup(final ServiceAlarmGroup alarmGroup) { this.alarmGroup = alarmGroup; }
	private String getDeviceName() { return deviceName; }
	private void setDeviceName(final String deviceName) { this.deviceName = deviceName; }
	private ServiceAlarmHandler getServiceAlarmHandler() { return serviceAlarmHandler; }	
	private void setServiceAlarmHandler(final ServiceAlarmHandler serviceAlarmHandler) { this.serviceAlarmHandler = serviceAlarmHandler; }	
	/**
	 * Locks on this handler, not on the list itself.
	 */
	private synchronized List<ServiceAlarmCommand> getAlarmCommandList() { return alarmCommandList; }
	private void setAlarmCommandList(final List<ServiceAlarmCommand> alarmCommandList) { this.alarmCommandList = alarmCommandList;
	}
	private Map<String, ServiceAlarm2> getAlarms() {
		return alarms;
	}

	private void setAlarms(final Map<String, ServiceAlarm2> alarms) {
		this.alarms = alarms;
	}
	private boolean isReady() { return ready; }
	private void setReady(final boolean ready) { this.ready = ready; }
	
	/**
	 * Cause an alarm to be dispatched to the client.
	 * @param alarmID - ID of alarm to be changed
	 * @param status - status to dispatch
	 * @param message - text of alarm
	 */
	public void dispatchAlarm(final String alarmID, final AlarmStatus status, final String message) {
		final ServiceAlarm2 alarm = getAlarms().get(alarmID);
		if(alarm == null) {
			log.warn("[dispatchAlarm] Alarm not found. ID = " + alarmID);
		} else if(status.toStatusInt() != alarm.getCurrentStatus()) {
			dispatchAlarm(alarm, status, message);
		}
	}
	
	/**
	 * Cause an alarm to be dispatched to the client.
	 * @param alarmID - ID of alarm to be changed
	 * @param status - status to dispatch
	 */
	public void dispatchAlarm(final String alarmID, final AlarmStatus status) {
		final ServiceAlarm2 alarm = getAlarms().get(alarmID);
		if(alarm == null) {
			log.warn("[dispatchAlarm] Alarm not found. ID = " + alarmID);
		} else if(status.toStatusInt() != alarm.getCurrentStatus()) {
			// Passes a null message, which goes straight to the handler.
			dispatchAlarm(alarm, status, null);
		}
	}
	
	/**
	 * Cause an alarm to be dispatched to the client.
	 * @param alarm - alarm to be changed
	 * @param status - status to dispatch
	 * @param message - text of alarm
	 */
	private void dispatchAlarm(final ServiceAlarm2 alarm, final AlarmStatus status, final String message) {
		// When not ready, this only logs; the dispatch still happens.
		if(!isReady()) { log.info("[dispatchAlarm] Trying to dispatch alarm in uninitialized module"); }
		final List<ServiceAlarmCommand> alarmCmdList = getAlarmCommandList();
			alarm.setTimecode(-1L);
			getServiceAlarmHandler().dispatchAlarm(alarm, status.toStatusInt(), message, alarmCmdList);
			log.debug("[dispatchAlarm] alarmID=" + alarm.getKey() + " alarm=" + alarm.getName() + " msg=" + message);   
    }	

	/**
	 * Remove an alarm
	 * @param id
	 */
	public void removeLeafAlarm(final String id) {
	    final ServiceAlarm2 alarm = getAlarms().get(id);
	    if (alarm != null) {
	        getAlarmGroup().removeLeafAlarm(alarm);
	        getAlarms().remove(id);
	        getServiceAlarmHandler().unpublishGSMAlarm(alarm);
	        log.debug("[removeAlarm] removed alarm: " + id);
	    } else {
	        log.warn("[removeAlarm] Unknown alarm ID=" + id);
	    }
	}

	public boolean containsAlarm(final String id) {
		return getAlarms().containsKey(id);
	}
	
	/**
	 * Create a new alarm, add it to the alarm group and publish it
	 * @param id
	 * @param name
	 * @param type
	 * @param logging
	 */
	public void createLeafAlarm(final String id, final String name, final AlarmType type, final boolean logging) {
		
		// Duplicate IDs are rejected before any alarm object is built.
		if(containsAlarm(id)) { throw new IllegalArgumentException("An alarm with ID=" + id + " already exists"); }		
		StatusLogAlarm newAlarm = null;
		// There is no default. All three AlarmType constants are listed.
		switch(type) {
				case STATUS: newAlarm = ServiceAlarmHandler.createStatusLogAlarm(id, name,
								getDeviceName(), getAlarms()); break;
				case STATUS_TEXT: newAlarm = ServiceAlarmHandler.createTextAlarm(id, name,
	 							getDeviceName(), getAlarms()); break;
					case OVERALLSTATUS: newAlarm = ServiceAlarmHandler.createOverallStatusAlarm(id, name,
							getDeviceName(),(byte)-1, true, (byte)-1, true, getAlarms()); break;
			}
			newAlarm.setLogEnabled(logging);		
			
			log.debug("[createLeafAlarm] new alarm: " + name + ", logging from start=" + logging);
			getAlarmGroup().addLeafAlarm(newAlarm);
			getServiceAlarmHandler().publishGSMAlarm(newAlarm);
			// Every new alarm starts as UNKNOWN with the text "Initialized". Calling the private
			// overload skips the same-status check.
			dispatchAlarm(newAlarm, AlarmStatus.UNKNOWN, "Initialized");
	}
	
	/**
	 * Check if the alarm's name matches the string passed in
	 * @param id
	 * @param name
	 * @return true if the alarm with the same ID has the same name
	 * @throws IllegalArgumentException if the alarm is not found 
	 */
	public boolean isAlarmNamed(final String id, final String name) {
		final ServiceAlarm2 alarm = getAlarms().get(id);
		// An unknown ID throws, unlike dispatchAlarm, which only logs. A null name returns false.
		if(alarm == null) { throw new IllegalArgumentException("Alarm not found with ID=" + id); }			
		return (alarm.getName().equals(name));
	}
	
}
