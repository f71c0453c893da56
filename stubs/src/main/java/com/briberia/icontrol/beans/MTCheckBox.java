// Stand-in for the platform's MTCheckBox: a check box titled by the info, ticked by an Integer (not 0) or
// Boolean true value, that sends the new state as a SET (of the same type as the value) on a click and
// tells its BeanValueChangeListener of each change.
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTChoiceInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.JCheckBox;

public class MTCheckBox extends MTPanel implements ActionListener, ValueGetSupported {
	private static final long serialVersionUID = 1L;

	private JCheckBox check;
	/** Set when the service sends Boolean values, so that a click sends a Boolean too. */
	private boolean booleanValue;
	private BeanValueChangeListener listener;

	public MTCheckBox() throws PropertyVetoException {
		super();
	}

	protected void initComponents() {
		check = new JCheckBox();
		check.setFont(getFont());
		check.setOpaque(false);
		check.addActionListener(this);
		field = check;
	}

	protected void showInfo(Object info) {
		super.showInfo(info);
		check.setText(name);
		if (info instanceof MTChoiceInfo)
			check.setEnabled(((MTChoiceInfo) info).isActive);
	}

	protected void showValue(Object val) {
		if (val instanceof Boolean) {
			booleanValue = true;
			check.setSelected(((Boolean) val).booleanValue());
		} else if (val instanceof Integer) {
			booleanValue = false;
			check.setSelected(((Integer) val).intValue() != 0);
		} else {
			return;
		}
		fireValueChanged();
	}

	public void setBeanValueChangeListener(BeanValueChangeListener listener) {
		this.listener = listener;
	}

	/** Tells the listener, with the MTParameter type of the value (2 Boolean, 1 Integer). */
	private void fireValueChanged() {
		if (listener != null)
			listener.valueChanged(this, booleanValue ? 2 : 1);
	}

	public boolean isSelected() {
		return check.isSelected();
	}

	/** Clicks the box as the user would. */
	public void doClick() {
		check.doClick(0);
	}

	public void actionPerformed(ActionEvent e) {
		boolean selected = check.isSelected();
		setParameter(booleanValue ? (Object) Boolean.valueOf(selected) : Integer.valueOf(selected ? 1 : 0));
		fireValueChanged();
	}
}
