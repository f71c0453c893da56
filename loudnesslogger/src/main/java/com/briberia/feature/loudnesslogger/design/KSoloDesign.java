/*
 * Builds a fixed-size Swing panel that shows a read-only logging status, a source descriptor, a
 * count of connected loggers and one labelled row per audio channel, and implements the loudness
 * logger UI setters that fill those fields. The status field sits directly on the outer panel,
 * while the other fields sit inside a bordered info panel with its own SpringLayout. The channel
 * rows live in a GridBagLayout sub-panel that is rebuilt on every channel update. Switching the
 * logging state rewrites the status text and enables or disables everything inside the info panel.
 */
package com.briberia.feature.loudnesslogger.design;

import com.briberia.feature.loudnesslogger.ui.LoudnessLoggerPanel;
import com.briberia.icontrol.panel.MTGenericPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class KSoloDesign extends MTGenericPanel implements LoudnessLoggerPanel.LoudnessLoggerUI {

	private static final long serialVersionUID = -5716487775889925877L;
	private JTextField sourceField;
	private JTextField logsCountField;
	/**
	 * Next free grid row in the channels panel; reset to zero and counted up again by each
	 * setChannels call.
	 */
	private int channelsCount = 0;
	private JPanel channelsPanel;
	private JTextField statusField;
	/**
	 * Container whose direct children are the ones enableControls toggles.
	 */
	private JPanel infoPanel;

	@Override
	protected void initComponents() {
		SpringLayout springLayout = new SpringLayout();
		setLayout(springLayout);
		setPreferredSize(new Dimension(406, 532));

		JLabel statusLabel = new JLabel("Status");
		springLayout.putConstraint(SpringLayout.NORTH, statusLabel, 34, SpringLayout.NORTH, this);
		springLayout.putConstraint(SpringLayout.WEST, statusLabel, 90, SpringLayout.WEST, this);
		add(statusLabel);

		statusField = new JTextField();
		springLayout.putConstraint(SpringLayout.NORTH, statusField, 31, SpringLayout.NORTH, this);
		springLayout.putConstraint(SpringLayout.WEST, statusField, 20, SpringLayout.EAST, statusLabel);
		// Stretches the status field from 20 px past its label to 89 px short of the panel's right
		// edge, so its width follows the panel.
		springLayout.putConstraint(SpringLayout.EAST, statusField, -89, SpringLayout.EAST, this);
		statusField.setEditable(false);
		add(statusField);
		statusField.setColumns(10);

		infoPanel = new JPanel();
		// Pinned 5 px below the status field and 22 px in from each side, with its bottom 27 px
		// above the panel's bottom, so the info panel grows and shrinks with the outer panel.
		springLayout.putConstraint(SpringLayout.NORTH, infoPanel, 5, SpringLayout.SOUTH, statusField);
		infoPanel.setBorder(new LineBorder(new Color(0, 0, 0)));
		infoPanel.setPreferredSize(new Dimension(306, 365));
		springLayout.putConstraint(SpringLayout.EAST, infoPanel, -22, SpringLayout.EAST, this);
		springLayout.putConstraint(SpringLayout.WEST, infoPanel, 22, SpringLayout.WEST, this);
		springLayout.putConstraint(SpringLayout.SOUTH, infoPanel, -27, SpringLayout.SOUTH, this);
		add(infoPanel);
		// Positions the info panel's own children; a SpringLayout only lays out the components of
		// the container it is set on.
		SpringLayout sl_infoPanel = new SpringLayout();
		infoPanel.setLayout(sl_infoPanel);

		JLabel lblSourceDescriptor = new JLabel("Source Descriptor");
		sl_infoPanel.putConstraint(SpringLayout.NORTH, lblSourceDescriptor, 40, SpringLayout.NORTH, infoPanel);
		sl_infoPanel.putConstraint(SpringLayout.WEST, lblSourceDescriptor, 50, SpringLayout.WEST, infoPanel);
		// These springLayout entries are stored by the outer layout, but the label is added to
		// infoPanel, so its position comes from the sl_infoPanel constraints.
		springLayout.putConstraint(SpringLayout.NORTH, lblSourceDescriptor, 0, SpringLayout.NORTH, infoPanel);
		springLayout.putConstraint(SpringLayout.WEST, lblSourceDescriptor, 10, SpringLayout.WEST, infoPanel);
		infoPanel.add(lblSourceDescriptor);

		sourceField = new JTextField();
		// Raising the field 3 px above the label's top lines the field's text up with the label
		// text.
		sl_infoPanel.putConstraint(SpringLayout.NORTH, sourceField, -3, SpringLayout.NORTH, lblSourceDescriptor);
		sl_infoPanel.putConstraint(SpringLayout.WEST, sourceField, 40, SpringLayout.EAST, lblSourceDescriptor);
		sl_infoPanel.putConstraint(SpringLayout.EAST, sourceField, -45, SpringLayout.EAST, infoPanel);
		springLayout.putConstraint(SpringLayout.NORTH, sourceField, 56, SpringLayout.SOUTH, lblSourceDescriptor);
		springLayout.putConstraint(SpringLayout.WEST, sourceField, 83, SpringLayout.WEST, infoPanel);
		springLayout.putConstraint(SpringLayout.EAST, sourceField, 32, SpringLayout.EAST, this);
		infoPanel.add(sourceField);
		sourceField.setEditable(false);
		sourceField.setColumns(10);

		JLabel lblLoggersConn = new JLabel("Loggers Connected");
		sl_infoPanel.putConstraint(SpringLayout.NORTH, lblLoggersConn, 29, SpringLayout.SOUTH, lblSourceDescriptor);
		sl_infoPanel.putConstraint(SpringLayout.WEST, lblLoggersConn, 0, SpringLayout.WEST, lblSourceDescriptor);
		infoPanel.add(lblLoggersConn);
		springLayout.putConstraint(SpringLayout.WEST, lblLoggersConn, 32, SpringLayout.WEST, this);

		logsCountField = new JTextField();
		// Sharing sourceField's left and right edges puts both value fields in one aligned column.
		sl_infoPanel.putConstraint(SpringLayout.WEST, logsCountField, 0, SpringLayout.WEST, sourceField);
		sl_infoPanel.putConstraint(SpringLayout.EAST, logsCountField, 0, SpringLayout.EAST, sourceField);
		// Right-aligns the logger count inside its field.
		logsCountField.setHorizontalAlignment(SwingConstants.TRAILING);
		sl_infoPanel.putConstraint(SpringLayout.NORTH, logsCountField, -3, SpringLayout.NORTH, lblLoggersConn);
		springLayout.putConstraint(SpringLayout.NORTH, logsCountField, -3, SpringLayout.NORTH, lblLoggersConn);
		infoPanel.add(logsCountField);
		springLayout.putConstraint(SpringLayout.EAST, logsCountField, -51, SpringLayout.EAST, this);
		logsCountField.setEditable(false);
		logsCountField.setColumns(10);
		springLayout.putConstraint(SpringLayout.WEST, logsCountField, 49, SpringLayout.EAST, lblLoggersConn);
		springLayout.putConstraint(SpringLayout.NORTH, lblLoggersConn, 3, SpringLayout.NORTH, logsCountField);

		channelsPanel = new JPanel();
		sl_infoPanel.putConstraint(SpringLayout.WEST, channelsPanel, 30, SpringLayout.WEST, infoPanel);
		// sl_infoPanel gives no top edge here, so the height comes from the 300x100 preferred size
		// and the panel sits 60 px above the info panel's bottom.
		sl_infoPanel.putConstraint(SpringLayout.SOUTH, channelsPanel, -60, SpringLayout.SOUTH, infoPanel);
		infoPanel.add(channelsPanel);
		channelsPanel.setPreferredSize(new Dimension(300, 100));
		springLayout.putConstraint(SpringLayout.WEST, channelsPanel, 32, SpringLayout.WEST, this);
		springLayout.putConstraint(SpringLayout.EAST, channelsPanel, -51, SpringLayout.EAST, this);
		channelsPanel.setBorder(new TitledBorder(null, "Channels", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[]{0, 0, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0};
		// Column 1, holding the value fields, takes all extra width; column 0 keeps the labels at
		// their natural width.
		gbl_panel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_panel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		channelsPanel.setLayout(gbl_panel);
		springLayout.putConstraint(SpringLayout.NORTH, channelsPanel, 85, SpringLayout.SOUTH, logsCountField);
	}

	@Override
	public void clean() {
	}

	@Override
	public void setSourceDescriptor(String newSource) {
		this.sourceField.setText(newSource);
	}

	@Override
	public void setLoggersCount(Integer newCount) {
		// newCount must be non-null, since toString is called on it directly.
		this.logsCountField.setText(newCount.toString());
		
	}

	@Override
	public void setChannels(Map<Integer, String> channelDescs) {
		// Rows are rebuilt from scratch, so rows from an earlier call never linger.
		this.channelsPanel.removeAll();
		this.channelsCount = 0;
		// Rows follow the map's entrySet order; for entries 1→"L" and 2→"R", row 0 shows "Audio1"
		// with "L" and row 1 shows "Audio2" with "R".
		for (Map.Entry<Integer, String> pair : channelDescs.entrySet()) {
			JLabel newLabel = new JLabel("Audio" + pair.getKey());
			JTextField newField = new JTextField(pair.getValue());
			newField.setColumns(10);
			newField.setEditable(false);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = channelsCount;
			gbc.anchor = GridBagConstraints.EAST;
			// Equal vertical weight spreads the rows evenly over the panel's height.
			gbc.weighty = 1;
			gbc.insets = new Insets(0, 10, 5, 10);
			channelsPanel.add(newLabel, gbc);
			// Reusing gbc for the field is possible because GridBagLayout copies the constraints
			// when a component is added.
			gbc.gridx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.CENTER;
			channelsPanel.add(newField, gbc);
			channelsPanel.revalidate();
			this.channelsCount++;
		}
	}
	
	private void enableControls(boolean enable) {
		// statusField is not a child of infoPanel, so the status text stays enabled and readable
		// while logging is inactive.
		for (Component c : this.infoPanel.getComponents()) {
			c.setEnabled(enable);
		}
		this.channelsPanel.setEnabled(enable);
		// Setting a container enabled does not pass down to its children, so the channel labels
		// and fields are toggled one by one.
		for (Component c : this.channelsPanel.getComponents()) {
			c.setEnabled(enable);
		}
	}

	@Override
	public void setLoggingState(boolean active) {
		this.statusField.setText(active?"ACTIVE":"INACTIVE");
		// Controls are enabled only while logging is active.
		enableControls(active);
		
	}

}
