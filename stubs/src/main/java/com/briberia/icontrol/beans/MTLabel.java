// Stand-in for the platform's MTLabel: shows the value of its parameter as text (the choice, status or
// slider value when the info gives one) beside the info's title.
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTSliderInfo;
import com.briberia.icontrol.service.MTStatusInfo;

import javax.swing.JLabel;

public class MTLabel extends MTPanel {
	private static final long serialVersionUID = 1L;

	private JLabel valueLabel;
	private Object value;
	private Object info;

	protected void initComponents() {
		label = new JLabel();
		label.setFont(getFont());
		valueLabel = new JLabel();
		valueLabel.setFont(getFont());
		field = valueLabel;
	}

	protected void showValue(Object val) {
		value = val;
		valueLabel.setText(text());
	}

	protected void showInfo(Object newInfo) {
		super.showInfo(newInfo);
		info = newInfo;
		valueLabel.setText(text());
	}

	/** The text shown for the value. */
	public String getText() {
		return valueLabel.getText();
	}

	public void setFieldAlignment(int alignment) {
		valueLabel.setHorizontalAlignment(alignment);
	}

	private String text() {
		if (value == null)
			return "";
		if (value instanceof Integer) {
			int i = ((Integer) value).intValue();
			if (info instanceof MTChoiceInfo) {
				MTChoiceInfo ci = (MTChoiceInfo) info;
				if (ci.choices != null && i >= 0 && i < ci.choices.length)
					return ci.choices[i].label;
			} else if (info instanceof MTStatusInfo) {
				MTStatusInfo si = (MTStatusInfo) info;
				if (si.status != null && i >= 0 && i < si.status.length)
					return si.status[i].label;
			} else if (info instanceof MTSliderInfo) {
				return MTSlider.text((MTSliderInfo) info, i);
			}
		}
		return String.valueOf(value);
	}
}
