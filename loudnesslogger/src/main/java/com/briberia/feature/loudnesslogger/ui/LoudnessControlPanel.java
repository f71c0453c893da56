/*
 * Builds the tabbed Swing control panel for loudness monitoring: a Config tab at index 0, one tab
 * per program, then a Logging tab. Each editable widget is created here and passed to the owner
 * through bindItem with a parameter key. Many of those keys are formed by appending the zero-based
 * program index. The per-program enable checkboxes on the Config tab report back through
 * valueChanged, which enables or disables the matching program tab. Construction must run
 * initConfigTab before initProgramTabs, because the program tabs read those checkboxes for their
 * initial enabled state.
 */
package com.briberia.feature.loudnesslogger.ui;

import com.briberia.feature.loudnesslogger.interfaces.LoudnessControlConstants;
import com.briberia.icontrol.beans.BeanValueChangeListener;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTButton;
import com.briberia.icontrol.beans.MTButtonChoice;
import com.briberia.icontrol.beans.MTCheckBox;
import com.briberia.icontrol.beans.MTComboBox;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.beans.MTLabel;
import com.briberia.icontrol.beans.MTOneImageStatus;
import com.briberia.icontrol.beans.ValueGetSupported;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.panel.MTGenericPanelInterface;
import com.briberia.icontrol.panel.tools.CompactTabbedPaneUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class LoudnessControlPanel extends JPanel 
    	implements BeanValueChangeListener, ActionListener {

    private static final long                   serialVersionUID = 201210171454001L;
    private static final Logger                 log             = Logger.getLogger(LoudnessControlPanel.class);

    /**
     * Shifts tab indexes for the program tabs: the Config tab sits at index 0, so zero-based
     * program i lives at tab i + 1. The same value also selects the second button key and trims
     * the last entry off the global config key list.
     */
    private static final int OFFSET = 1;
    
    private MTGenericPanelInterface             owner;
    private JTabbedPane                         tabPane;
    private JPanel configTab;
    /**
     * Holds one tab per program; it stays null when fewer than one program is requested.
     */
    private JPanel[]                            programTab;
    private JPanel loggingTab;
    
    private JComponent                          globalConfigPanel;
    private JComponent                          globalControlPanel;
    private JComponent                          segmentMarkerPanel;
    /**
     * Per-program enable checkboxes, created by getGlobalControlCheckboxPanel while the Config tab
     * is built. Both initProgramTabs and valueChanged index into this array, so it must exist
     * before either of them runs.
     */
    private MTCheckBox[]                        checkbox;
    
    /**
     * Entries are stored one per program by getMeasurementsPanel, and cleanUp skips any entry that
     * is still null.
     */
    private LoudnessMonitoringPanel[] loudnessMeasurementPanel;

    private int                                 programs;
    private int serviceVersion;
    
    /**
     * Defaults to four programs, which gives six tabs: Config, PGM 1 to PGM 4, and Logging.
     */
    public LoudnessControlPanel(MTGenericPanelInterface ownerPanel) {
        this(ownerPanel, 4);
    }    

    public LoudnessControlPanel(MTGenericPanelInterface ownerPanel, int programs) {
        log.debug("Constructing an 'XVP3901LoudnessPanel' instance");
        
        this.owner = ownerPanel;
        this.programs = programs;
        
        // The array is sized before initComponents runs, because getMeasurementsPanel stores into
        // it by program index during that call.
        this.loudnessMeasurementPanel =  new LoudnessMonitoringPanel[programs];
        initComponents();
    }

    public void setServiceVersion(int version) {
        this.serviceVersion = version;
    }
	
    private void initComponents() {
        setLayout(new MTGridLayout(1, 1));

        tabPane = new JTabbedPane();
        tabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        tabPane.setUI(new CompactTabbedPaneUI(4, 4));
        tabPane.setFont(MTBeanConstants.fnt10);
        
        add(tabPane, new MTGridLayoutConstraint(0, 0, 1, 1));

        // Order matters here. Tabs are appended in call order, which fixes the index arithmetic
        // done with OFFSET, and the Config tab creates the checkbox array that the program tabs
        // read.
        initConfigTab(tabPane);
        initProgramTabs(tabPane, programs);
        initLoggingTab(tabPane);
    }
	
    private void initConfigTab(JTabbedPane tabPane) {
        this.configTab = MTGenericPanel.createTab(tabPane, "Config", 100, 100);
        JPanel p1 = MTGenericPanel.createGroupPane(configTab, "Global Config", 1, 1, 0, 0, 50, 100);
        JPanel p2 = MTGenericPanel.createGroupPane(configTab, "Global Control", 1, 1, 50, 0, 50, 50);
        JPanel p3 = MTGenericPanel.createGroupPane(configTab, "Segment Marker", 1, 1, 50, 50, 50, 50);

        p1.add(getGlobalConfigPanel(),
            new MTGridLayoutConstraint(0, 0, 1, 1));
        p2.add(getGlobalControlPanel(),
                new MTGridLayoutConstraint(0, 0, 1, 1));
        p3.add(getSegmentMarkerPanel(),
                new MTGridLayoutConstraint(0, 0, 1, 1));
    }
    
    private void initProgramTabs(JTabbedPane tabPane, int programs) {
	// A zero or negative count adds no program tabs and leaves programTab null.
	if (programs < 1) {
		return;
	}
	programTab = new JPanel[programs];
	for (int i = 0 ; i < programs ; i++) {
            // Tab labels are one-based while the index passed on is zero-based, so i = 0 gives the
            // tab PGM 1 bound to keys ending in 0.
            programTab[i] = MTGenericPanel.createTab(tabPane, "PGM " + (i + 1), 100, 100);
            initPGMPanel(programTab[i], i);
            // A program tab starts enabled only if its checkbox is already selected; with i = 2,
            // tab 3 follows checkbox[2].
            tabPane.setEnabledAt(i + OFFSET, checkbox[i].isSelected());
        }
    }
    
    private void initPGMPanel(JPanel tab, int pgm) {
        JPanel p1 = MTGenericPanel.createGroupPane(tab, "Program Settings", 1, 1, 0, 0, 50, 100);
        JPanel p2 = MTGenericPanel.createGroupPane(tab, "Input Channels", 1, 1, 50, 0, 50, 50);
        JPanel p3 = MTGenericPanel.createGroupPane(tab, "Measurements", 1, 1, 50, 50, 50, 50);

        p1.add(getProgramSettingsPanel(pgm),
            new MTGridLayoutConstraint(0, 0, 1, 1));
        p2.add(getInputChannelsPanel(pgm),
                new MTGridLayoutConstraint(0, 0, 1, 1));
        p3.add(getMeasurementsPanel(pgm),
                new MTGridLayoutConstraint(0, 0, 1, 1));
    }
    	
    private void initLoggingTab(JTabbedPane tabPane) {
        this.loggingTab = MTGenericPanel.createTab(tabPane, "Logging", 100, 100);
        JPanel p1 = MTGenericPanel.createGroupPane(loggingTab, "Logging Status/Control", 1, 1, 0, 0, 50, 100);
        p1.add(getLoggingPanel(),
            new MTGridLayoutConstraint(0, 0, 1, 1));
    }

    private JComponent getGlobalConfigPanel() {
        // Uses every global config key except the last one; with five keys, four combo boxes are
        // built.
        final int SIZE = LoudnessControlConstants.GLOBAL_CONFIG_PARAM_KEY.length - OFFSET;
        globalConfigPanel = new JPanel();
	globalConfigPanel.setLayout(new MTGridLayout(SIZE * 2, 1));
        globalConfigPanel.setBorder(new EmptyBorder(10, 20, 10, 20));

        MTComboBox[] combo = new MTComboBox[SIZE];

        for (int i = 0; i < SIZE; i++) {
            combo[i] = new MTComboBox();
            owner.bindItem(combo[i], LoudnessControlConstants.GLOBAL_CONFIG_PARAM_KEY[i]);
            globalConfigPanel.add(combo[i], new MTGridLayoutConstraint(i, 0, 1, 1));

            combo[i].setCellsForComponents(1, 1);
            combo[i].setFramed(false);
            combo[i].setUseInset(false);										
        }

        return (globalConfigPanel);
    }

    private JComponent getGlobalControlPanel() {
    	globalControlPanel = new JPanel();
    	globalControlPanel.setLayout(new BorderLayout());

    	globalControlPanel.add(getGlobalControlCheckboxPanel(), BorderLayout.NORTH);
    	globalControlPanel.add(getGlobalControlButtonPanel(), BorderLayout.SOUTH);
    	
    	return (globalControlPanel);
    }
    
    private JComponent getGlobalControlCheckboxPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new java.awt.GridLayout(0, 2));
        panel.setBorder(new EmptyBorder(10, 0, 0, 0));
    	checkbox = new MTCheckBox[programs];

        // A veto thrown while binding stops the creation of the remaining checkboxes, and the
        // error is only logged.
        try {
            for (int i = 0; i < programs; i++) {
                checkbox[i] = new MTCheckBox();
                checkbox[i].setFramed(false);
                checkbox[i].setBeanValueChangeListener(this);
                // The key is the control prefix plus the zero-based program index, so the third
                // program binds to the prefix followed by 2. Registering this panel as the
                // listener above is what makes valueChanged fire when a box is toggled.
                owner.bindItem(checkbox[i], LoudnessControlConstants.GLOBAL_CONFIG_PROGRAM_CONTROL_KEY + i);
                panel.add(checkbox[i]);
            }
        } catch (PropertyVetoException e) {
            log.error("Error: ", e);
        }
    	
    	return (panel);
    }    
    
    private JComponent getGlobalControlButtonPanel() {
    	JPanel panel = new JPanel();
    	
        // Declared outside the try block so the same checkbox can be placed again once the layout
        // switches to BorderLayout.
        MTCheckBox checkbox = null;

        try {
            checkbox = new MTCheckBox();
            checkbox.setFramed(false);
            owner.bindItem(checkbox, LoudnessControlConstants.GLOBAL_CONFIG_ENABLE_MONITORING_KEY);
            checkbox.setBorder(new EmptyBorder(0, 0, 10, 0));
            
            panel.add(checkbox);
      } catch (PropertyVetoException e) {
            log.error("Error: ", e);
      }
    	
    
    	// The layout is set after the checkbox was first added. Adding it again at NORTH below
    	// moves it into that border position, because Swing removes a component from its current
    	// parent before adding it.
    	panel.setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(5, 2, 2, 2));
		
	    MTButton resetButton = new MTButton();
	    // The button key at index 0 drives the reset button, and index OFFSET (1) drives the
	    // two-state running control.
	    owner.bindItem(resetButton, LoudnessControlConstants.GLOBAL_CONFIG_PROGRAM_BUTTON_KEY[0]);
	    resetButton.setOpaque(false);
	    resetButton.setFocusable(false);
				
	    MTButtonChoice runningButton = new MTButtonChoice();
	    owner.bindItem(runningButton, LoudnessControlConstants.GLOBAL_CONFIG_PROGRAM_BUTTON_KEY[OFFSET]);
	    runningButton.setOpaque(false);
	    runningButton.setFocusable(false);
		
	    // Both buttons share one fixed 80 by 22 size, so they match at the west and east edges.
	    java.awt.Dimension d = new java.awt.Dimension(80, 22);
        resetButton.setMinimumSize(d);
        resetButton.setPreferredSize(d);
        runningButton.setMinimumSize(d);
        runningButton.setPreferredSize(d);
			
    	panel.add(resetButton, BorderLayout.WEST);
    	panel.add(runningButton, BorderLayout.EAST);
        panel.add(checkbox, BorderLayout.NORTH);
    	panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    	    	
    	return (panel);    	
    }
    
    private JComponent getSegmentMarkerPanel() {
    	// Unlike the global config list, every segment marker key gets a checkbox. No listener is
    	// registered on these, so toggling them never changes tab state.
    	final int SIZE = LoudnessControlConstants.GLOBAL_CONFIG_SEGMENT_MARKER_KEY.length;
    	segmentMarkerPanel = new JPanel();
    	segmentMarkerPanel.setLayout(new BoxLayout(segmentMarkerPanel, BoxLayout.Y_AXIS));
    	segmentMarkerPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
    	MTCheckBox[] checkbox = new MTCheckBox[SIZE];

        try {
            for (int i = 0; i < SIZE; i++) {
                checkbox[i] = new MTCheckBox();
                checkbox[i].setFramed(false);
                owner.bindItem(checkbox[i], LoudnessControlConstants.GLOBAL_CONFIG_SEGMENT_MARKER_KEY[i]);
                segmentMarkerPanel.add(checkbox[i]);
            }
        } catch (PropertyVetoException e) {
            log.error("Error: ", e);
        }
        
        return (segmentMarkerPanel);
    }

    private JComponent getProgramSettingsPanel(int program) {
        JPanel panel = new JPanel();
	panel.setLayout(new MTGridLayout(100, 100));

        // program mode
        panel.add(getProgramModePanel(program),
            new MTGridLayoutConstraint(28, 3, 40, 60));
        // select button
        panel.add(getProgramSelectPanel(program),
            new MTGridLayoutConstraint(6, 68, 85, 30));

        return (panel);
    }

    private JComponent getProgramModePanel(int program) {
        // Each program setting key is suffixed with the program index. The combos sit on even rows
        // (0, 2, 4, ...) of a grid twice as tall as the key count, leaving a blank row between
        // them.
        final int SIZE = LoudnessControlConstants.PROGRAM_SETTING_KEY.length;
        JPanel panel = new JPanel();
        panel.setLayout(new MTGridLayout(SIZE * 2, 1));
        MTComboBox combo = null;

        for (int i = 0; i < SIZE; i++) {
            combo = new MTComboBox();
            owner.bindItem(combo, LoudnessControlConstants.PROGRAM_SETTING_KEY[i] + program);
            combo.setCellsForComponents(5, 5);
            combo.setFramed(false);
            combo.setUseInset(false);
            panel.add(combo, new MTGridLayoutConstraint(i * 2, 0, 1, 1));
        }

        return (panel);

    }
	
    private JComponent getProgramSelectPanel(int program) {
        JPanel group = MTGenericPanel.createGroupPane("Program Select", 1, 1);

        LoudnessProgramSelect panel = new LoudnessProgramSelect();
        // Creates one program select widget per program, keyed by the select prefix plus the
        // program index, for example the prefix followed by 0 for PGM 1.
        owner.bindItem(panel, LoudnessControlConstants.GLOBAL_PROGRAM_SELECT_BUTTON_KEY + program);
        group.add(panel, new MTGridLayoutConstraint(0, 0, 1, 1));

        return (group);
    }

    private JComponent getInputChannelsPanel(int idx) {

        // Each program gets six input channel selectors, so PROGRAM_INPUT_CHANNEL_KEY must hold at
        // least six entries or the loop throws ArrayIndexOutOfBoundsException.
        final int CHANNELS = 6;
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(15, 10, 15, 10));
        panel.setLayout(new MTGridLayout(CHANNELS * 2, 1));
        MTComboBox[] combo = new MTComboBox[CHANNELS];

        for (int i = 0; i < CHANNELS; i++) {
            combo[i] = new MTComboBox();
            owner.bindItem(combo[i], LoudnessControlConstants.PROGRAM_INPUT_CHANNEL_KEY[i] + idx);
            globalConfigPanel.add(combo[i], new MTGridLayoutConstraint(i, 0, 1, 1));

            combo[i].setCellsForComponents(1, 1);
            combo[i].setFramed(false);
            combo[i].setUseInset(false);										
            panel.add(combo[i], new MTGridLayoutConstraint(i * 2, 0, 1, 1));
        }

        return (panel);
    }

    private JComponent getMeasurementsPanel(int pgm) {            

        // Creates a fresh monitoring panel and records it by program so cleanUp can reach it
        // later; pgm must be below the programs count given to the constructor.
        loudnessMeasurementPanel[pgm] = new LoudnessMonitoringPanel(owner, pgm);
        return (loudnessMeasurementPanel[pgm]);
    }
    
    private JComponent getLoggingPanel() {
        JPanel panel = new JPanel();

        MTOneImageStatus status = new MTOneImageStatus();
        MTLabel counter = new MTLabel();
        panel.setLayout(new MTGridLayout(100, 100));
        status.setShowImageFirst(true);
        status.setCellsForComponents(10, 1);
        status.setImageLabelGap(10);
            
        counter.setFieldAlignment(SwingConstants.CENTER);
        counter.showLabelLast(true);
        counter.setLabelFieldGap(10);
        counter.setCellsForComponents(1, 10);

        // Binds the same parameter IDs that LoudnessLoggingStatusPanel uses, here through the
        // owner instead of being set directly on the widgets.
        owner.bindItem(status, "dLoudLogLoggingActivity");
        owner.bindItem(counter, "dLoudLogLoggersCount");
        
        panel.add(status, new MTGridLayoutConstraint(40, 30, 10, 60));
        panel.add(counter, new MTGridLayoutConstraint(60, 30, 10, 60));
        
        return (panel);
    }
    
    /**
     * Matches the event source by identity against the program checkboxes and mirrors that
     * checkbox's selection onto tab i + OFFSET. Events from any other bean pass through the loop
     * with no effect. For example, toggling checkbox[0] enables or disables tab 1, labelled PGM 1.
     */
    public void valueChanged(ValueGetSupported source, int type) {
    	log.debug("Value changed: source: 0x" + Integer.toHexString(source.hashCode()) + ", source: " + source + ", type = " + type);

        for (int i = 0; i < checkbox.length; i++) {
            if (source == checkbox[i]) { 
		    log.debug("PGM " + (i + 1) + " clicked");
		    // Change the enabled status of the tabe at (i + 1)
		    tabPane.setEnabledAt(i + OFFSET, checkbox[i].isSelected());
	    }
	}
    }
	
	/**
	 * Re-applies every checkbox state to its program tab in one pass, using the same mapping that
	 * valueChanged applies to a single checkbox.
	 */
	private void updateProgramTabStatus() {
		for ( int i = 0 ; i < checkbox.length ; i++) {
			tabPane.setEnabledAt(i + OFFSET, checkbox[i].isSelected());
		}
	}
    
    
    /**
     * An exception from one measurement panel ends the loop and skips the remaining panels. The
     * exception is logged, and the owner reference is cleared afterwards regardless.
     */
    public void cleanUp() {
        try {
        	if (this.loudnessMeasurementPanel != null) {
	        	for (int i = 0 ; i < this.loudnessMeasurementPanel.length ; i++) {
	                if (this.loudnessMeasurementPanel[i] != null)  {
	                	this.loudnessMeasurementPanel[i].cleanUp();
	                }
	        	}
	        }
        } catch (Exception e) {
            log.error("[cleanup] loudnessMeasurementPanel", e);
        }
        
        this.owner = null;
    }
	
    /**
     * Only logs the event; no other action is taken.
     */
    public void actionPerformed(java.awt.event.ActionEvent event) {
        log.debug("Action performed: even = " + event);
    }
}
