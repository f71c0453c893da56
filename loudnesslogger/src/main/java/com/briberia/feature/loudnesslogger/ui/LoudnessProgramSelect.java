/*
 * Shows eight numbered toggle buttons in a 2 by 4 grid above a column of dialnorm and coding mode
 * labels. updateValue pulls a map from the proxy parameter and uses it to enable keys, choose the
 * selected key and fill the two value labels, while a click sends the pressed button's action
 * command through setParameter. The buttons start disabled, so nothing can be pressed until a map
 * enables them.
 */
package com.briberia.feature.loudnesslogger.ui;

import com.briberia.icontrol.beans.MTPanel;
import com.briberia.icontrol.service.MTParamInfo;
import com.briberia.icontrol.service.MTParameter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * Program selection keypad with dialnorm and coding mode display.
 */
public class LoudnessProgramSelect extends MTPanel 
	implements ActionListener {
	private static final long serialVersionUID = 201211141517002L;
	private static final Logger log = Logger.getLogger(LoudnessProgramSelect.class);
	private static final String DEFAULT_LABEL = "N/A";
	
	private ButtonGroup group;
	private JToggleButton[] button;
	private JLabel[] label;
	/**
	 * Index of the selected button, or -1 for none; setSelectedKey keeps it in step with the
	 * button states.
	 */
	private int selectedKey = -1;
		
	protected void initComponents() {
		setLayout(new BorderLayout());
		add(getKeypadPanel(), BorderLayout.NORTH);
		add(getStatePanel(), BorderLayout.SOUTH);
	}

	private JComponent getKeypadPanel() {
		JPanel panel = new JPanel();
		
		panel.setLayout(new GridLayout(2, 4));

		group = new ButtonGroup();
		button = new JToggleButton[8];

		for (int i = 0; i < button.length; i++) {
			// The text "1" to "8" is also the button's action command passed on in
			// actionPerformed, so button index i sends i + 1.
			button[i] = new JToggleButton(""+(i+1));
			button[i].setFocusPainted(false);
			button[i].setFocusable(false);
			button[i].setMargin(new Insets(1, 1, 1, 1));
			button[i].setFont(getFont());
			button[i].setEnabled(false);
			button[i].addActionListener(this);

			group.add(button[i]);
			panel.add(button[i]);
		}

		panel.setBorder(new EmptyBorder(3, 0, 0, 0));

		return panel;
	}
	
	/**
	 * Any index outside 0 to 7, such as -1, leaves every button unselected and selectedKey at -1.
	 */
	private void setSelectedKey(int index) {
		selectedKey = -1;
		// The group ignores a deselection of its selected button, so it is cleared first.
		group.clearSelection();
		
		for (int i = 0; i < button.length; i++) {
			if (i == index) {
				selectedKey = i;
				button[i].setSelected(true);
			} else
				button[i].setSelected(false);
				
		}
	}

	private int getSelectedKey() {
		return selectedKey;
	}
	
	private boolean isKeySelected() {
		return selectedKey >= 0;
	}
	
	private JComponent getStatePanel() {
		JPanel panel = new JPanel();
		
		panel.setLayout(new GridLayout(4, 1));

		// Entries 1 and 3 hold values and get a bevel; 0 and 2 are captions. updateValue writes
		// only 1 and 3.
		label = new JLabel[4];
		label[0] = new JLabel("Dialnorm", JLabel.CENTER);
		label[1] = new JLabel(DEFAULT_LABEL, JLabel.CENTER);
		label[2] = new JLabel("Coding Mode", JLabel.CENTER);
		label[3] = new JLabel(DEFAULT_LABEL, JLabel.CENTER);
		
		for (int i = 0; i < label.length; i++) {
			label[i].setFont(getFont());
			if (i == 1 | i == 3) {
				label[i].setBorder(BorderFactory.createLoweredBevelBorder());
			} else {
				label[i].setBorder(new EmptyBorder(5, 5, 5, 5));
			}

			panel.add(label[i]);
		}

		panel.setBorder(new EmptyBorder(0, 0, 3, 0));

		return panel;
	}

	/**
	 * Failures of setParameter are logged and not rethrown.
	 */
	public void actionPerformed(ActionEvent event) {
		try {
			setParameter(event.getActionCommand());
		} catch (Exception e) {
			log.error("[actionPerformed] ", e);
		}
	}

	public void updateValue() {
		MTParameter param = null;
		
		try {
			param = (MTParameter)getProxy().getParameter(getParamID());
			if (log.isDebugEnabled())
				log.debug("[updateValue] LoudnessProgramSelect for '" + getParamID() + "'");

			// type 12: map of keypad state values
			if (param != null && param.getType() == 12) {
				// Keys read from the map: keypad, key1 to key8, selected-key, dialnorm and
				// coding-mode.
				Map<String, Object> map = (Map)param.getValue();
				Boolean b0 = (Boolean) map.get("keypad");
				boolean b = false;

				// If the keypad flag is false, all keys are disabled
				// and no key is selected; otherwise the selected key
				// is taken from the map.
				if (b0 != null) {
					b = b0.booleanValue();

					if (b == false) {
						for (int i = 0; i < 8; i++)
							button[i].setEnabled(b);

						setSelectedKey(-1);
					} else {
						// selected-key is a zero-based button index, so 0 selects button "1"; a
						// missing or non-Integer value gives -1 and clears the selection.
						int k = getSelectedKey(map);
						setSelectedKey(k);
					}
					
					// When the keypad flag is absent, the selection and the value labels' enabled
					// state stay as they were.
					label[1].setEnabled(b);
					label[3].setEnabled(b);
				}
				
				// Runs after the keypad block, so a keyN flag of true re-enables that key even
				// when keypad is false.
				for (int i = 0; i < 8; i++) {
					Boolean k = (Boolean) map.get("key" + (i+1));
					
					if (k != null)
						button[i].setEnabled(k.booleanValue());
				}

				// A missing or non-String entry leaves the label's previous text.
				String dialnorm = getString(map, "dialnorm");
				if (dialnorm != null)
					label[1].setText(dialnorm);

				String codingMode = getString(map, "coding-mode");
				if (codingMode != null)
					label[3].setText(codingMode);
			}
		} catch (RemoteException ex) {
			log.error("[updateValue] ", ex);
		}
	}
	
	/**
	 * Returns null when the map or key is null or the entry is not a String.
	 */
	private String getString(Map map, String key
	) {
		Object o = null;
		String s = null;
		
		if (map != null && key != null) {
			o = map.get(key);
		}

		if (o != null && (o instanceof String))
			s = (String)o;
		
		return s;
	}
	
	/**
	 * Returns -1 unless selected-key is present and an Integer.
	 */
	private int getSelectedKey(Map map) {
		Object o = null;
		int i = -1;
		
		if (map != null) {
			o = map.get("selected-key");
		}

		if (o != null && (o instanceof Integer))
			i = ((Integer)o).intValue();
		
		return i;
	}

	/**
	 * When the info parameter has type 12, its value is taken as an MTParamInfo and its name
	 * copied into name; other types change nothing.
	 */
	public void updateInfoValue() {
		try {
			// fetch info parameter
			MTParameter param = (MTParameter) proxy.getParameter(paramIDInfo);

			if (param != null) {
				int type = param.getType();
				// type 12: info parameter
				if (type == 12) {
					MTParamInfo info = (MTParamInfo) param.getValue();
					name = info.name;
				}
			}
		} catch (RemoteException e) {
			log.error("[updatEInfoValue] Error: ", e);
		}
	}
}
