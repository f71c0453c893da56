// Stand-in for the platform's MTComboBox: shows the choices of an MTChoiceInfo, selects the Integer value
// of its parameter and sends the index the user picks as a SET.
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class MTComboBox extends MTPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	private JComboBox<MTChoice> combo;
	/** The last value received, or null. */
	private Integer value;
	/** Set while the combo is changed from the service, so that no SET goes back. */
	private boolean updating;

	protected void initComponents() {
		label = new JLabel();
		label.setFont(getFont());
		combo = new JComboBox<MTChoice>();
		combo.setFont(getFont());
		combo.addActionListener(this);
		field = combo;
	}

	protected void showInfo(Object info) {
		super.showInfo(info);
		if (info instanceof MTChoiceInfo) {
			MTChoiceInfo choiceInfo = (MTChoiceInfo) info;
			updating = true;
			try {
				combo.removeAllItems();
				if (choiceInfo.choices != null)
					for (MTChoice choice : choiceInfo.choices)
						combo.addItem(choice);
				select();
			} finally {
				updating = false;
			}
			combo.setEnabled(choiceInfo.isActive);
		}
	}

	protected void showValue(Object val) {
		if (val instanceof Integer) {
			value = (Integer) val;
			updating = true;
			try {
				select();
			} finally {
				updating = false;
			}
		}
	}

	private void select() {
		int index = value == null ? -1 : value.intValue();
		combo.setSelectedIndex(index >= 0 && index < combo.getItemCount() ? index : -1);
	}

	/** The selected index, or -1. */
	public int getSelectedIndex() {
		return combo.getSelectedIndex();
	}

	/** Picks index as the user would: it is sent as a SET. */
	public void setSelectedIndex(int index) {
		combo.setSelectedIndex(index);
	}

	public void actionPerformed(ActionEvent e) {
		int index = combo.getSelectedIndex();
		if (!updating && index >= 0)
			setParameter(Integer.valueOf(index));
	}
}
