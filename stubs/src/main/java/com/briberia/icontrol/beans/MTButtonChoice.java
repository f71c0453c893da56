// Stand-in for the platform's MTButtonChoice: a button showing the choice its Integer value selects, that
// sends the next choice's index (after the last, the first) as a SET when pressed.
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTChoiceInfo;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class MTButtonChoice extends MTPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	private JButton button;
	private MTChoiceInfo info;
	private int value;

	protected void initComponents() {
		button = new JButton();
		button.setFont(getFont());
		button.setMargin(new Insets(1, 1, 1, 1));
		button.addActionListener(this);
		field = button;
	}

	protected void showInfo(Object newInfo) {
		super.showInfo(newInfo);
		if (newInfo instanceof MTChoiceInfo) {
			info = (MTChoiceInfo) newInfo;
			button.setEnabled(info.isActive);
		}
		showChoice();
	}

	protected void showValue(Object val) {
		if (val instanceof Integer) {
			value = ((Integer) val).intValue();
			showChoice();
		}
	}

	private void showChoice() {
		if (info != null && info.choices != null && value >= 0 && value < info.choices.length)
			button.setText(info.choices[value].label);
	}

	public String getText() {
		return button.getText();
	}

	/** Presses the button as the user would. */
	public void doClick() {
		button.doClick(0);
	}

	public void actionPerformed(ActionEvent e) {
		int count = info == null || info.choices == null ? 0 : info.choices.length;
		if (count > 0)
			setParameter(Integer.valueOf((value + 1) % count));
	}
}
