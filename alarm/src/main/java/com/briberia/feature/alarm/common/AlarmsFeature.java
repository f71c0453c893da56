package com.briberia.feature.alarm.common;

import com.briberia.feature.api.ServiceFeature;
import com.briberia.feature.api.ServiceFeaturesContainer;
import com.briberia.feature.alarm.util.FeatureAlarmsHandler;
import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.icontrol.service.ServiceAlarmCommand;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.ServiceAlarmHandler;
import com.briberia.icontrol.service.alarm.StatusLogAlarm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A generic Feature implementation that takes care of creating Alarms and
 * interacting with the Alarm Engine.
 *
 */
public class AlarmsFeature extends ServiceFeature {
	
	/**
	 * Root of the alarm tree. The one-argument createGroup looks parents up under
	 * "dServiceAlarmGroup", so this group has to be registered in alarmGroups under that key.
	 */
	ServiceAlarmGroup rootGroup;

	
	/**
	 * Map of group key to alarm group, including the root group
	 */
	private Map<String, ServiceAlarmGroup> alarmGroups;
	/**
	 * The handler used to publish and dispatch alarms
	 */
	private ServiceAlarmHandler alarmHandler;
	/**
	 * Handed to the ServiceAlarmHandler factory methods in createLeafAlarm. This class never
	 * inserts into it itself; it only reads from it and removes entries.
	 */
	private Map<String, ServiceAlarm2> alarms;
	/**
	 * Buffer that alarmHandler.dispatchAlarm fills. dispatchAlarm locks on it, forwards its
	 * contents to the owner and then empties it, so each dispatch publishes only its own commands.
	 */
	private List<ServiceAlarmCommand> alarmCommandList;
	/**
	 * Set only by register(). Until then, alarm dispatches are dropped with a warning.
	 */
	private boolean ready = false;
	
    private static final Logger log = Logger.getLogger(AlarmsFeature.class);
	public AlarmsFeature(int version, AlarmsFeatureContainer owner,
			String cardName, String aToken,
			ServiceAlarmHandler serviceAlarmHandler) {
		super(version, owner, cardName, aToken, 0);
		// This check runs after super(), so the base constructor has already run for an owner that
		// gets rejected here.
		if(!(owner instanceof ServiceAlarmHandler.Listener)) { throw new IllegalArgumentException("Owner must implement ServiceAlarmHandler.Listener"); }
		alarmHandler = serviceAlarmHandler;
		alarms = new HashMap<String, ServiceAlarm2>();
		alarmCommandList = new ArrayList<ServiceAlarmCommand>();
		rootGroup = new ServiceAlarmGroup("dServiceAlarmGroup", cardName);
		alarmGroups = new HashMap<String, ServiceAlarmGroup>();
		// The root goes into the map so it can be a createGroup parent and a removal target like
		// any other group.
		alarmGroups.put(rootGroup.getKey(), rootGroup);
	}
	

	@Override
	public boolean setParameter(Object paramID, String op, Object val) {
		// A null paramID throws here. For "rAlarmCmdsKey", val must be a ServiceAlarmCommand or
		// the cast fails. Returning false means the parameter was not handled.
		if(paramID.equals("rAlarmCmdsKey")) {
			processServiceAlarmCommand((ServiceAlarmCommand)val);
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean verifyOpcodes() {
		return true;
	}
	
	@Override
	 protected String getName() {
	   return "Alarms Feature";
	}
	
	/**
     * Register all alarm groups present in alarmGroups map
     */
   public boolean register() {
       // The constructor puts the root in the map, so this throws only after removeAlarmGroup or
       // removeGroups has emptied the map.
       if (alarmGroups.size() <= 0) {
           throw new IllegalStateException("Cannot register alarm group when there are not subgroups created");
       }
       if (alarmHandler != null) {
           // Commands collected before registration are discarded before the root is handed to the
           // handler.
           alarmCommandList.clear();
           alarmHandler.setRootAlarm(serviceToken, rootGroup);
       }
       // Marked ready even when there is no alarm handler.
       ready = true;
       return ready;
   }
   
   /**
    * Create a new group under the root group ("dServiceAlarmGroup")
    */
    public void createGroup(final String key, final String name) {
        createGroup(key, name, "dServiceAlarmGroup");
    }

    /**
     * Create a group with a parent
     * @param key - if == NULL, no group is created
     * @param name - if == NULL, no group is created
     * @param parentKey - key of the parent group, which must exist
     */
    public void createGroup(final String key, final String name, final String parentKey) {
        final ServiceAlarmGroup parent = alarmGroups.get(parentKey);
        // The parent is checked first, so a missing parent throws even when key or name is null.
        if (parent == null) { throw new IllegalArgumentException("Parent group not found"); }
        if (key == null || name == null) { return; }
        
        ServiceAlarmGroup newGroup = new ServiceAlarmGroup(key, name);
        parent.addAlarmGroup(newGroup);
        // An existing key is replaced in the map. The earlier group stays under its parent but can
        // no longer be looked up by key.
        alarmGroups.put(key, newGroup);
        log.debug("[createGroup] Added alarm group " + name + "into group " + parentKey);
    }

   /**
    * Create a new alarm in a specified group and publish it.
    * @param id
    * @param name
    * @param type
    * @param groupKey
    * @param logging - logging enabled from start
    */
   public void createLeafAlarm(final String id, final String name, final FeatureAlarmsHandler.AlarmType type, final String groupKey, final boolean logging) {
       // Duplicate IDs are rejected before any alarm object is built.
       if(containsAlarm(id)) { throw new IllegalArgumentException("An alarm with ID=" + id + " already exists"); }

       StatusLogAlarm newAlarm = null;
       switch (type) {
           case STATUS:
               newAlarm = ServiceAlarmHandler.createStatusLogAlarm(id, name, cardName, alarms);
               break;
           case STATUS_TEXT:
               // Unlike OVERALLSTATUS, this variant passes an extra argument and enables logging
               // of status changes to the database.
               newAlarm = ServiceAlarmHandler.createOverallStatusAlarm(id, name, cardName, 5, (byte) 30, true, (byte) 30, true, alarms);
               newAlarm.setLogDBStatusChangeEnabled(true);
               break;
           case OVERALLSTATUS:
               newAlarm = ServiceAlarmHandler.createOverallStatusAlarm(id, name, cardName, (byte) 30, true, (byte) 30, true, alarms);
               break;
           default:
               log.warn("[createLeafAlarm] Unknown alarm type");
       }
       // newAlarm is null only when the type matched no case.
       if (newAlarm != null) {
           newAlarm.setLogEnabled(logging);
       }

       log.debug("[createLeafAlarm] new alarm: " + name + " in group=" + groupKey + ", logging from start=" + logging);
       final ServiceAlarmGroup group = alarmGroups.get(groupKey);
       // At this point the alarm has already been created with the alarms map, but it is neither
       // attached to a group nor published.
       if (group == null) {
           log.debug("[createLeafAlarm] Cannot find requested alarm group: " + groupKey);
       } else {
           group.addLeafAlarm(newAlarm);
           alarmHandler.publishGSMAlarm(newAlarm);
       }
   }

   /**
    * Remove a leaf alarm.
    * @param id
    */
   public synchronized void removeLeafAlarm(final String id) {
       final ServiceAlarm2 alarm = alarms.get(id);
       if (alarm != null) {
           // Scans every registered group and takes the first one that holds this key.
           final ServiceAlarmGroup alarmGroup = findAlarmGroup(id);
           // An alarm created under an unknown group key is in no group.
           if (alarmGroup != null) {
               alarmGroup.removeLeafAlarm(alarm);
           }
           // The alarm is detached from its group, dropped from the map, and then unpublished.
           alarms.remove(id);
           alarmHandler.unpublishGSMAlarm(alarm);
           log.debug("[removeAlarm] removed alarm: " + id);
       } else {
           log.debug("[removeAlarm] Unknown alarm ID=" + id);
       }
   }

   /**
    * Removes a group of alarms
    * @param id
    */
   public synchronized void removeAlarmGroup(final String id) {
       // Leaves must go first. removeLeafAlarm finds each alarm's group through alarmGroups, and
       // removeGroups deletes those entries.
       removeLeafs(id);
       removeGroups(id);
   }
       
   //recursively remove a group and its subgroups
   public synchronized void removeGroups(final String id) {
       log.debug("REMOVE GROUPS " + id);
       // id must be a registered group key.
       final ServiceAlarmGroup group = alarmGroups.get(id);
       // The parent is read before the subgroup list is cleared.
       final ServiceAlarmGroup parentGroup = group.getParentGroup();        
       List subEntries = group.getSubGroup();
       // Each subgroup removes itself from this list, so the loop walks a copy.
       final Iterator it = new ArrayList(subEntries).iterator();
       while (it.hasNext()) {
           final Object sub = it.next();
           // The subgroup list can hold entries other than groups; only group entries are recursed
           // into.
           if (sub instanceof ServiceAlarmGroup) {
               final ServiceAlarmGroup gAlarm = (ServiceAlarmGroup) sub;
               removeGroups(gAlarm.getKey());
           } 
       }
       subEntries.clear();
       //remove this group from parent group
       if (parentGroup != null && parentGroup.getSubGroup().contains(group)) {
           parentGroup.getSubGroup().remove(group);
       }
       alarmGroups.remove(id); 
  }

   //remove all leaf alarms from given key
   public synchronized void removeLeafs(final String id) {
       log.debug("REMOVE LEAFS " + id);
       final ServiceAlarmGroup group = alarmGroups.get(id);
       // Leaves are collected into a separate list because removeLeafAlarm changes the group leaf
       // lists while this loop runs.
       final List leafAlarms = new ArrayList();
       group.toLeafAlarms(leafAlarms);  
       if (leafAlarms.size() > 0) {
           final Iterator it = leafAlarms.iterator();
           while (it.hasNext()) {
               final ServiceAlarm2 sAlarm = (ServiceAlarm2) it.next();
               // Goes through removeLeafAlarm so each alarm is also dropped from the map and
               // unpublished.
               removeLeafAlarm(sAlarm.getKey());
           }
       }   
   }

   /**
    * Find in which group an alarm is 
    * @param alarmID
    * @return The ServiceAlarmGroup to which the alarm belongs to
    */
   private ServiceAlarmGroup findAlarmGroup(final String alarmID) {
       for (final ServiceAlarmGroup subgroup : alarmGroups.values()) {
           if (subgroup.getServiceAlarmByKey(alarmID) != null) { return subgroup; }
       }
       return null;
   }

    /**
     * @param id
     * @return true if this alarm id exists in the model
     */
    public boolean containsAlarm(final String id) { return alarms.containsKey(id); }
   
    public boolean containsGroup(final String groupID) { return alarmGroups.containsKey(groupID); }
    
    /**
     * This is the map's live key view. Removing a key through it deletes the map entry but leaves
     * the group attached to its parent.
     */
    public Set<String> getAlarmGroupKeys() { return alarmGroups.keySet(); }

   /**
    * Cause an alarm to be dispatched to the client.
    * @param alarm - alarm to be changed
    * @param status - status to dispatch
    */
   private void dispatchAlarm(final ServiceAlarm2 alarm, final FeatureAlarmsHandler.AlarmStatus status) {
       // A null message selects the handler overload that takes no text.
       dispatchAlarm(alarm, status, null);
   }

   /**
    * Cause an alarm to be dispatched to the client.
    * @param alarm - alarm to be changed
    * @param status - status to dispatch
    * @param message - text of alarm
    */
   private void dispatchAlarm(final ServiceAlarm2 alarm, final FeatureAlarmsHandler.AlarmStatus status, String message) {
           // Before register(), the dispatch is logged and dropped.
           if (ready) {
               synchronized (alarmCommandList) {
                  alarm.setTimecode(-1L);
                  if (message != null) {
                      alarmHandler.dispatchAlarm(alarm, status.toStatusInt(), message, alarmCommandList);
                  } else {
                      alarmHandler.dispatchAlarm(alarm, status.toStatusInt(), alarmCommandList);
                      message = "No Message";
                  }
                  // Commands the handler produced are sent to the owner in one batch. The cast
                  // holds because the constructor only accepts an AlarmsFeatureContainer.
                  if (alarmCommandList.size() != 0) {
                      final ServiceAlarmCommand[] cmds = new ServiceAlarmCommand[alarmCommandList.size()];
                      alarmCommandList.toArray(cmds);
                      ((AlarmsFeatureContainer)owner).publishAlarmEvents(cmds);
                      alarmCommandList.clear();
                  }
           }
       } else {
           log.warn("[dispatchAlarm] Trying to dispatch alarm " + alarm + " in uninitialized module");
       }
   }

   /**
    * For general status only
    * @param alarmID - ID of alarm to be changed
    * @param status - status to dispatch
    */
   public void dispatchAlarm(final String alarmID, final FeatureAlarmsHandler.AlarmStatus status) {
       // Unknown IDs are logged and ignored. There is no check against the current status, so
       // every call dispatches.
       final ServiceAlarm2 alarm = alarms.get(alarmID);
       if (alarm == null) {
           log.debug("[dispatchAlarm] Alarm not found. ID = " + alarmID);
       } else {
           dispatchAlarm(alarm, status);
       }
   }

   /**
    * For text alarms
    * @param alarmID - ID of alarm to be changed
    * @param status - status to dispatch
    * @param message - text of alarm
    */
   public void dispatchAlarm(final String alarmID, final FeatureAlarmsHandler.AlarmStatus status, final String message) {
       final ServiceAlarm2 alarm = alarms.get(alarmID);
       if (alarm == null) {
           log.debug("[dispatchAlarm] Alarm not found. ID = " + alarmID);
       } else {
           dispatchAlarm(alarm, status, message);
       }
   }

	@Override
	public Object getParameter(Object paramID) {
		// Only the root key is answered; every other parameter yields null.
		if(paramID instanceof String && "dServiceAlarmGroup".equals(paramID))
			return rootGroup;
		else return null;
	}
	
	/**
	 * Process the given alarm command.
	 * @param cmd - The {@link ServiceAlarmCommand} to be processed.
	 */
	private void processServiceAlarmCommand(final ServiceAlarmCommand cmd) {
	    // A command for a known alarm configures that alarm. "overall_status" is handled only when
	    // no alarm is registered under that key, and nothing is done without a handler.
	    final ServiceAlarm2 alarm = alarms.get(cmd.getKey());
        if (alarm != null) {
            if (alarmHandler != null) {
                alarmHandler.processAlarmConfigCommand(cmd, alarm);
            }
        } else if (cmd.getKey().equals("overall_status") && (alarmHandler != null)) {
            alarmHandler.processOverallStatusDatabaseCommand(cmd);
            alarmHandler.processOverallStatusCommand(cmd);
        }
    }
	
	/**
	 * The owner must also implement ServiceAlarmHandler.Listener, which the AlarmsFeature
	 * constructor enforces.
	 */
	public interface AlarmsFeatureContainer extends ServiceFeaturesContainer {
		public void publishAlarmEvents(final ServiceAlarmCommand[] commands);
	}
}
