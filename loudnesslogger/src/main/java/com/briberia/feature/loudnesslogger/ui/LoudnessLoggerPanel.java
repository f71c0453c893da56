/*
 * Turns loudness logger service messages into calls on a version-specific UI. The constructor
 * validates the version, picks the UI implementation, subscribes the three parameter IDs and then
 * registers with the proxy, so the subscription list is filled before registration. Incoming
 * messages are dispatched by key to setters that type-check the value. A bad value raises
 * IllegalArgumentException, which processMessageFromService catches and logs.
 */
package com.briberia.feature.loudnesslogger.ui;

import com.briberia.feature.api.ui.PanelFeature;
import com.briberia.feature.api.ui.PanelFeaturesContainer;
import com.briberia.feature.loudnesslogger.design.KSoloDesign;

import java.util.Map;

import org.apache.log4j.Logger;

public class LoudnessLoggerPanel extends PanelFeature {
    
    /**
     * This is the highest accepted version, and the check below admits only 1 to MAX_VERSION. Each
     * accepted version needs a case in the switch, or UI stays unset.
     */
    private static final int MAX_VERSION = 1;
            
    private static final Logger log = Logger.getLogger(LoudnessLoggerPanel.class);

    private LoudnessLoggerUI UI;

    public LoudnessLoggerPanel(int version, PanelFeaturesContainer owner) {
        super(version, owner);
        /*
         * very basic validation of valid panel numbers
         */
        if(version < 1 || version > MAX_VERSION)
            throw new IllegalArgumentException("Requested version: " + version + " Valid versions: 1-" + MAX_VERSION);
        switch (version) {
            case 1:
                UI = new KSoloDesign();
                break;
        }
        
        log.info("Loudness Logger Panel created. Version: " + version);
        
        subscribeParameters();
        registerWithProxy();
    }

    public FeatureUI getPanel() {
        return UI;
    }

    @Override
    protected void subscribeParameters() {
        paramIDsSubscriptions.add("dLoudLogSource");
        paramIDsSubscriptions.add("dLoudLogLoggersCount");
        paramIDsSubscriptions.add("dLoudLogNewChannel");
    }

    @Override
    protected void processMessageFromService(String key, Object val) {
        // Source and count updates match exact keys, while channel updates match by prefix, so any
        // key beginning with dLoudLogNewChannel reaches changeChannels.
        try {
            if("dLoudLogSource".equals(key))
                setSourceDesc(val);
            else if("dLoudLogLoggersCount".equals(key))
                setLoggersCount(val);
            else if(key.startsWith("dLoudLogNewChannel"))
                changeChannels(val);
        } catch (IllegalArgumentException exc) {
            log.error("[processMessageFromService] Problem processing message with key " + key,exc);
        }
    }

    /**
     * The value is cast to the map type without checking its key and value types, so only the Map
     * type itself is verified.
     */
    private void changeChannels(Object val) {
        if(val != null && val instanceof Map)
            UI.setChannels((Map<Integer,String>)val);
        else
            throw new IllegalArgumentException("Received invalid value for key dLoudLogNewChannel");
            
    }

    private void setLoggersCount(Object val) {
        if(val != null && val instanceof Integer) {
            int count = ((Integer)val).intValue();
            // Logging counts as active whenever at least one logger exists: a count of 0 sets the
            // state to false and a count of 3 sets it to true. The count itself is shown
            // afterwards.
            UI.setLoggingState(count > 0);
            UI.setLoggersCount(count);
        }
        else
            throw new IllegalArgumentException("Received invalid value for key dLoudLogLoggersCount");
    }

    private void setSourceDesc(Object val) {
        if(val != null && val instanceof String)
            UI.setSourceDescriptor((String)val);
        else
            throw new IllegalArgumentException("Received invalid value for key dLoudLogSource");
    }
 
//----------------------------------------------------------------------------------------------------------------------
    // UI Interface
    public interface LoudnessLoggerUI extends FeatureUI {
        abstract void setSourceDescriptor(String descriptor);
        abstract void setLoggersCount(Integer count);
        abstract void setLoggingState(boolean state);
        abstract void setChannels(Map<Integer,String> map);
    }    
}
