// Stand-in for the platform's MTButton: a push button titled by the first choice of its info, that sends
// its parameter's value (0 before one arrives) as a SET when pressed.
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTChoiceInfo;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class MTButton extends MTPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	private JButton button;
	private Integer value;

	protected void initComponents() {
		button = new JButton();
		button.setFont(getFont());
		button.setMargin(new Insets(1, 1, 1, 1));
		button.addActionListener(this);
		field = button;
	}

	protected void showInfo(Object info) {
		super.showInfo(info);
		String text = name;
		if (info instanceof MTChoiceInfo) {
			MTChoiceInfo choiceInfo = (MTChoiceInfo) info;
			if (choiceInfo.choices != null && choiceInfo.choices.length > 0)
				text = choiceInfo.choices[0].label;
			button.setEnabled(choiceInfo.isActive);
		}
		button.setText(text);
	}

	protected void showValue(Object val) {
		if (val instanceof Integer)
			value = (Integer) val;
	}

	public String getText() {
		return button.getText();
	}

	/** Presses the button as the user would. */
	public void doClick() {
		button.doClick(0);
	}

	public void actionPerformed(ActionEvent e) {
		setParameter(value == null ? Integer.valueOf(0) : value);
	}
}
