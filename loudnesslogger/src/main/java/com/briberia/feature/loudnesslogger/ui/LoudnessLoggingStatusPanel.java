/*
 * Standalone panel showing logging activity and the loggers count. Instead of calling
 * owner.bindItem, it sets each widget's parameter ID and a companion info ID directly, then
 * appends both widgets to the owner's components list. cleanUp only drops the owner reference.
 */
package com.briberia.feature.loudnesslogger.ui;

import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.beans.MTLabel;
import com.briberia.icontrol.beans.MTOneImageStatus;
import com.briberia.icontrol.panel.MTGenericPanelInterface;

import java.beans.PropertyVetoException;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class LoudnessLoggingStatusPanel extends JPanel {
	
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(LoudnessLoggingStatusPanel.class);

    private MTGenericPanelInterface owner;

    /**
     * Suffix appended to each parameter ID to form its info ID; for example, dLoudLogLoggersCount
     * becomes dLoudLogLoggersCount_INFO.
     */
    private static final String INFO = "_INFO";

    public LoudnessLoggingStatusPanel(MTGenericPanelInterface owner) {
        this.owner = owner;
        initComponents();
    }

    private void initComponents() {
        MTOneImageStatus status = new MTOneImageStatus();
        MTLabel counter = new MTLabel();
        setLayout(new MTGridLayout(5, 10));
        status.setShowImageFirst(true);
        status.setCellsForComponents(10, 1);
        status.setImageLabelGap(10);
            
        counter.setFieldAlignment(SwingConstants.CENTER);
        counter.showLabelLast(true);
        counter.setLabelFieldGap(10);
        counter.setCellsForComponents(1, 10);
       		
        // A veto from any of these ID setters is only logged. Both widgets are still added to the
        // owner's list and to the layout below.
        try {
            status.setParamID("dLoudLogLoggingActivity");
            status.setParamIDInfo("dLoudLogLoggingActivity" + INFO);
            counter.setParamID("dLoudLogLoggersCount");
            counter.setParamIDInfo("dLoudLogLoggersCount" + INFO);
        } catch (PropertyVetoException e) {
            log.error("[initComponents]",e);
        }
        // Both widgets go into the owner's components list, since bindItem is not called for them
        // here.
        owner.getComponentsList().add(status);
        owner.getComponentsList().add(counter);
        
        add(status, new MTGridLayoutConstraint(1, 3, 1, 6));
        add(counter, new MTGridLayoutConstraint(3, 3, 1, 6));
    }

    public void cleanUp() {
        this.owner = null;
    }
}
