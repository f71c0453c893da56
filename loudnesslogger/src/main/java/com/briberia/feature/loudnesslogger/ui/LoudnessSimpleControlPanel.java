/*
 * Builds a Swing panel around a tabbed pane: a "Config" tab at index 0 holds the global monitoring
 * control, segment marker and logging status groups, and one "PGM n" tab per program holds the
 * measurements, program settings and input channel groups. Each control is registered with the
 * owner panel under a parameter key from LoudnessControlConstants, through getComponentsList,
 * bindItem or insertItem. After the tabs exist, the constructor binds one GenericProxyProcessor
 * per program to that program's manual coding setting key. When a new value arrives, the inner
 * listener parses the program index from the key suffix and enables or disables the matching tab.
 * cleanUp releases the per-program monitoring panels and drops the owner.
 */
package com.briberia.feature.loudnesslogger.ui;

import com.briberia.feature.loudnesslogger.interfaces.LoudnessControlConstants;
import com.briberia.icontrol.beans.GenericProxyProcessor;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTButton;
import com.briberia.icontrol.beans.MTButtonChoice;
import com.briberia.icontrol.beans.MTCheckBox;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.beans.MTLabel;
import com.briberia.icontrol.beans.ProxyProcessorListener;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.panel.MTGenericPanelInterface;
import com.briberia.icontrol.panel.tools.CompactTabbedPaneUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyVetoException;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class LoudnessSimpleControlPanel extends JPanel 
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(LoudnessSimpleControlPanel.class);
    /**
     * Program tabs sit one place to the right of their program index because the Config tab takes
     * index 0, so program 2 lives in tab 3.
     */
    private static final int OFFSET = 1;

    private MTGenericPanelInterface owner;
    
    /* Components */
    private JTabbedPane tabPane;
    private JPanel configTab; // Global config tab
    /**
     * Stays null when there are no programs, because initProgramTabs returns before allocating it.
     */
    private JPanel[] programTab; // Program tabs array size must equal programs!
    
    private JComponent globalControlPanel; // Global config card
    private JComponent segmentMarkerPanel; // Global config card
    private JComponent loggingStatusPanel; // Global config card
    
    /**
     * Indexed by program and filled by getMeasurementsPanel while the tabs are built; cleanUp
     * walks it later.
     */
    private LoudnessMonitoringPanel[] loudnessMeasurementPanel; // Program card
    
    private int programs;
    
    /**
     * Appended to a parameter key to form the key of its companion info parameter.
     */
    private final String _INFO = "_INFO";

    public LoudnessSimpleControlPanel(MTGenericPanelInterface ownerPanel) 
	{
		// Defaults to eight programs.
		this(ownerPanel, 8);
	}
    
    public LoudnessSimpleControlPanel(MTGenericPanelInterface ownerPanel, int programs) 
    {
		super();
		this.owner = ownerPanel;
		this.programs = programs;
		// Allocated before initComponents because getMeasurementsPanel stores into it; with zero
		// programs it is empty, and a negative count throws NegativeArraySizeException here.
		this.loudnessMeasurementPanel = new LoudnessMonitoringPanel[programs];
        initComponents();
   		// Runs after initComponents because updates handled by the listener call methods on
   		// tabPane, which must already exist.
   		initProxyProcessors();
    }
    
    private void initComponents() 
    {
        // Outermost panel, a GridLayout
        setLayout(new MTGridLayout(1, 1));
        
        // Create the tabbed pane
        tabPane = new JTabbedPane() ;
        tabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT) ;
        tabPane.setUI(new CompactTabbedPaneUI(4, 4) ) ;
        tabPane.setFont(MTBeanConstants.fnt10) ;
        
        // Add tab pane to this panel
        add(tabPane, new MTGridLayoutConstraint(0, 0, 1, 1));
        
        // Create and insert tabs
        initConfigTab(tabPane);
        // The Config tab is inserted first so that it takes index 0, which the OFFSET arithmetic
        // in updateProgramTabStatus relies on.
        initProgramTabs(tabPane, programs);
        
    } // initComponents()
    
    private void initConfigTab(JTabbedPane tabbedPane) {
        configTab = MTGenericPanel.createTab(tabbedPane, "Config", 100, 100);
        
        // Add the groups for the global config
        JPanel globalControlPane = MTGenericPanel.createGroupPane(configTab, "Global Control", 1, 1, 2, 0, 30, 50);
        JPanel segmentMarkerPane = MTGenericPanel.createGroupPane(configTab, "Segment Marker", 1, 1, 2, 50, 30, 50);
        JPanel loggingPane = MTGenericPanel.createGroupPane(configTab, "Logging Status/Control", 1, 1, 33, 0, 25, 100);
        
        // Fill the groups
        globalControlPane.add(getGlobalControlPanel(), new MTGridLayoutConstraint(0, 0, 1, 1));
        segmentMarkerPane.add(getSegmentMarkerPanel(), new MTGridLayoutConstraint(0, 0, 1, 1));
        loggingPane.add(getLoggingPanel(), new MTGridLayoutConstraint(0, 0, 1, 1));
    }

    private void initProgramTabs(JTabbedPane tabbedPane, int nrPrograms) {
        // A count of zero leaves only the Config tab.
        if (nrPrograms < 1)
            return;
        this.programTab = new JPanel[nrPrograms];
        
        for (int i=0; i<nrPrograms; i++) {
            // Tab titles are one-based, so program index 0 is shown as "PGM 1".
            programTab[i] = MTGenericPanel.createTab(tabbedPane, "PGM "+(i+1), 100, 100);
            initPGMPanel(programTab[i], i);
        }
    }
    
    private void initPGMPanel(JPanel tab, int pgm) {
        // Add the groups for the program
        JPanel measurementsPane = MTGenericPanel.createGroupPane(tab, "Measurements", 1, 1, 0, 0, 50, 100);
        JPanel programSettingsPane = MTGenericPanel.createGroupPane(tab, "Program Settings", 1, 1, 50, 0, 50, 50);
        JPanel inputChannelsPane = MTGenericPanel.createGroupPane(tab, "Input Channels", 1, 1, 50, 50, 50, 50);
        
        // Fill the groups
        measurementsPane.add(getMeasurementsPanel(pgm), new MTGridLayoutConstraint(0, 0, 1, 1));
        programSettingsPane.add(getProgramSettingsPanel(pgm), new MTGridLayoutConstraint(0, 0, 1, 1));
        inputChannelsPane.add(getInputChannelsPanel(pgm), new MTGridLayoutConstraint(0, 0, 1, 1));
    }

    private JComponent getGlobalControlPanel() {
        globalControlPanel = new JPanel();
        globalControlPanel.setLayout(new BorderLayout());

        globalControlPanel.add(getGlobalControlButtonPanel(), BorderLayout.CENTER);
        
        return globalControlPanel;
    }
    
    private JComponent getGlobalControlButtonPanel() {
    	
        JPanel panel = new JPanel();
    	
    	Dimension d = new Dimension(80, 22);
    	
    	try {
	    	
	    	MTCheckBox checkbox = new MTCheckBox();
	    	checkbox.setFramed(false);
	    	// This checkbox is tied to its key through setParamID and the owner's component list,
	    	// not through bindItem.
	    	checkbox.setParamID(LoudnessControlConstants.GLOBAL_CONFIG_ENABLE_MONITORING_KEY);
	    	checkbox.setParamIDInfo(LoudnessControlConstants.GLOBAL_CONFIG_ENABLE_MONITORING_KEY + _INFO);
	    	checkbox.setBorder(new EmptyBorder(0, 0, 10, 0));
	    	owner.getComponentsList().add(checkbox);
	    	
	    	MTButton resetButton = new MTButton();
	    	// The first entry of GLOBAL_CONFIG_PROGRAM_BUTTON_KEY goes to this button and the
	    	// second to the choice button below.
	    	resetButton.setParamID(LoudnessControlConstants.GLOBAL_CONFIG_PROGRAM_BUTTON_KEY[0]);
	    	resetButton.setParamIDInfo(LoudnessControlConstants.GLOBAL_CONFIG_PROGRAM_BUTTON_KEY[0] + _INFO);
	    	resetButton.setOpaque(false);
	    	resetButton.setFocusable(false);
	    	// Both buttons share the fixed 80x22 size so that they keep their width in the WEST
	    	// and EAST slots of the BorderLayout.
	    	resetButton.setMinimumSize(d);
	    	resetButton.setPreferredSize(d);
	    	owner.getComponentsList().add(resetButton);
	    	
	    	MTButtonChoice runningButton = new MTButtonChoice();
	    	runningButton.setParamID(LoudnessControlConstants.GLOBAL_CONFIG_PROGRAM_BUTTON_KEY[1]);
	    	runningButton.setParamIDInfo(LoudnessControlConstants.GLOBAL_CONFIG_PROGRAM_BUTTON_KEY[1] + _INFO);
	    	runningButton.setOpaque(false);
	    	runningButton.setFocusable(false);
	    	runningButton.setMinimumSize(d);
	    	runningButton.setPreferredSize(d);
	    	owner.getComponentsList().add(runningButton);
	    	
	    	panel.setLayout(new BorderLayout());
	    	panel.add(checkbox, java.awt.BorderLayout.NORTH);
	    	panel.add(resetButton, java.awt.BorderLayout.WEST);
	    	panel.add(runningButton, java.awt.BorderLayout.EAST);
	    	
	    	panel.setBorder(new EmptyBorder(5, 5, 5, 5));
	    	
    	} catch (PropertyVetoException e) {
    		// When a setter vetoes, the remaining steps are skipped, and the panel is still
    		// returned, possibly without some of its controls.
    		log.error("[getGlobalControlButtonPanel]", e);
    	}
    	
    	return panel;
    }

    private JComponent getSegmentMarkerPanel() {
        segmentMarkerPanel = new JPanel();
        segmentMarkerPanel.setLayout(new BoxLayout(segmentMarkerPanel, BoxLayout.Y_AXIS));
        segmentMarkerPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
        
        try {
        	
        	MTCheckBox checkbox = new MTCheckBox();
	    	checkbox.setFramed(false);
        	// Binds entries 0 and 2 of the segment marker keys, one checkbox each, stacked
        	// vertically.
        	owner.bindItem(checkbox, LoudnessControlConstants.GLOBAL_CONFIG_SEGMENT_MARKER_KEY[0]);
        	segmentMarkerPanel.add(checkbox);
	    	
        	checkbox = new MTCheckBox();
	    	checkbox.setFramed(false);
        	owner.bindItem(checkbox, LoudnessControlConstants.GLOBAL_CONFIG_SEGMENT_MARKER_KEY[2]);
        	segmentMarkerPanel.add(checkbox);
        	
        } catch (PropertyVetoException e) {
        	log.error("Error: ", e);
        }
        
        return segmentMarkerPanel;
    }
    
    private JComponent getProgramSettingsPanel(int program) {
        JPanel panel = new JPanel();
        panel.setLayout(new MTGridLayout(1, 1));
        panel.add(getProgramModePanel(program), new MTGridLayoutConstraint(0, 0, 1, 1));
        
        return panel;
    }
    
    private JComponent getProgramModePanel(int program) {
        JPanel panel = new JPanel();
        panel.setLayout(new MTGridLayout(9, 9));
        
        // Label Manual Coding
        JLabel label = new JLabel("Manual Coding Mode");
        label.setFont(MTBeanConstants.fnt9);
        panel.add(label, new MTGridLayoutConstraint(3, 2, 1, 5));
        
        // Manual Coding Status
        String manualCodingStatusKey = LoudnessControlConstants.PROGRAM_SETTING_KEY[1]+"Status"+program;
        // The cast assumes that insertItem creates an MTLabel for this key; a different component
        // type would throw ClassCastException.
        MTLabel lbl = (MTLabel)owner.insertItem(panel, manualCodingStatusKey, manualCodingStatusKey+_INFO, 
        		4, 3, 1, 3, 10);
        lbl.setCellsForComponents(0, 1);
        
        return panel;
    }
    
   	private JComponent getInputChannelsPanel(int idx) {
        final int CHANNELS = 6;
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(15, 10, 15, 10));
        // Twelve rows hold six channels. Channel i goes in row i*2, so channel 5 lands in row 10
        // and every other row stays empty.
        panel.setLayout(new MTGridLayout(12, 1));
        String key;
       
        MTLabel[] label = new MTLabel[CHANNELS];
        for (int i=0; i<CHANNELS; i++) {
        	// The channel key carries the program index as a suffix, so channel 0 of program 2
        	// uses KEY[0]+"2".
        	key = LoudnessControlConstants.PROGRAM_INPUT_CHANNEL_KEY[i] + idx;
            label[i] = (MTLabel) owner.insertItem(panel, key, key + _INFO, i*2, 0, 1, 1, 10);
        }
        
        return panel;
    }
   
    private JComponent getMeasurementsPanel(int pgm) {
    	loudnessMeasurementPanel[pgm] = new LoudnessMonitoringPanel(owner, pgm, 2);
    	return loudnessMeasurementPanel[pgm];
    }
    
    private JComponent getLoggingPanel() {
        loggingStatusPanel = new LoudnessLoggingStatusPanel(owner);
        return loggingStatusPanel;
    }
    
    public void cleanUp() {
    	try {
    		// Both the array and its slots are checked for null, so cleanUp also works when
    		// construction stopped partway. A failure in one panel's cleanUp is logged and ends
    		// the loop, and later panels are not cleaned.
    		if (loudnessMeasurementPanel != null) {
    			for (int i=0; i<loudnessMeasurementPanel.length; i++) {
    				if (loudnessMeasurementPanel[i] != null)
    					loudnessMeasurementPanel[i].cleanUp();
    			}
    		}
    	} catch (Exception e) {
    		log.error("[cleanup] loudnessMeasurementPanel", e);
    	}
        // The owner is dropped only after the monitoring panels have been cleaned up.
        owner = null;
    }
    
    /**
	 * Initialize and bind proxyProcessors.
	 */
	private void initProxyProcessors() {
		// Create ProxyProcessorImpl.
		ProxyProcessorImpl ppImpl = new ProxyProcessorImpl();

		// One processor is bound per program, and all of them share the single listener instance.
		for (int pgmIdx=0; pgmIdx < programs; pgmIdx++) {
			// Program
			String paramKey = LoudnessControlConstants.PROGRAM_SETTING_KEY[1] + pgmIdx;
			GenericProxyProcessor pp = new GenericProxyProcessor(paramKey, ppImpl);
			pp.setProxy(owner.getProxy());
			owner.bindItem(pp, paramKey);
		}
	}
	
	/**
	 * Implementation of ProxyProcessorListener.
	 */
	class ProxyProcessorImpl implements ProxyProcessorListener {

		public void newVal(String key, Object val) {
			try {
				// Only keys with the manual coding prefix change tab state; other keys are
				// ignored.
				if (key.startsWith(LoudnessControlConstants.PROGRAM_SETTING_KEY[1])) {
					updateProgramTabStatus(key, val);
				}
			} catch (Exception e) {
				// Any failure while handling the update, such as a value that is not an Integer,
				// is logged here instead of reaching the proxy.
				log.error("[newVal", e);
			}
		}
		
		/**
		 * Info updates are ignored.
		 */
		public void newInfo(String key, Object val) {
		}
	}
	
	private void updateProgramTabStatus(String key, Object val) {
		try {
			// Removes the prefix and parses the remaining digits; KEY[1]+"3" gives program 3,
			// whose tab is index 4. A non-numeric suffix is logged by the catch below.
			String strIdx = key.substring(LoudnessControlConstants.PROGRAM_SETTING_KEY[1].length());
			int pgmIdx = Integer.parseInt(strIdx);
			int codingMode = ((Integer)val).intValue();
			// Indexes at or beyond the number of programs have no tab and are ignored.
			if (pgmIdx < programs) {
				// A coding mode of zero disables the program's tab, and any other value enables
				// it.
				tabPane.setEnabledAt(pgmIdx+OFFSET, codingMode != 0); // disable tab if coding mode is off
				// If the tab just updated is the one showing, the selection moves back to the
				// Config tab so that a disabled tab is not left on screen.
				if (tabPane.getSelectedIndex() == (pgmIdx+OFFSET)) // reset selection to config tab
					tabPane.setSelectedIndex(0);
			}
		} catch (NumberFormatException e) {
			log.error("[updateProgramTabStatus]", e);
		}
	}
	
}
