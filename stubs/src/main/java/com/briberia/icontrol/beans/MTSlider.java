// Stand-in for the platform's slider bean: shows the range of an MTSliderInfo, the value being the step
// index from its minimum (shown value = min + value x step), and sends the step index the user moves
// to as a SET.
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTSliderInfo;

import java.awt.BorderLayout;
import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MTSlider extends MTPanel implements ChangeListener {
	private static final long serialVersionUID = 1L;

	private JSlider slider;
	private JLabel valueLabel;
	private MTSliderInfo info;
	/** The last value received, or null. */
	private Integer value;
	/** Set while the slider is changed from the service, so that no SET goes back. */
	private boolean updating;

	protected void initComponents() {
		label = new JLabel();
		label.setFont(getFont());
		slider = new JSlider(0, 0, 0);
		slider.setOpaque(false);
		slider.addChangeListener(this);
		valueLabel = new JLabel();
		valueLabel.setFont(getFont());
		JPanel panel = new JPanel(new BorderLayout(4, 0));
		panel.setOpaque(false);
		panel.add(slider, BorderLayout.CENTER);
		panel.add(valueLabel, BorderLayout.EAST);
		field = panel;
	}

	protected void showInfo(Object newInfo) {
		super.showInfo(newInfo);
		if (newInfo instanceof MTSliderInfo) {
			info = (MTSliderInfo) newInfo;
			int steps = info.step > 0 ? (int) Math.round((info.max - info.min) / info.step) : 0;
			updating = true;
			try {
				slider.setMaximum(Math.max(steps, 0));
				if (value != null)
					slider.setValue(value.intValue());
			} finally {
				updating = false;
			}
			showText();
		}
	}

	protected void showValue(Object val) {
		if (val instanceof Number) {
			value = Integer.valueOf(((Number) val).intValue());
			updating = true;
			try {
				slider.setValue(value.intValue());
			} finally {
				updating = false;
			}
			showText();
		}
	}

	/** The step index shown. */
	public int getValue() {
		return slider.getValue();
	}

	/** Moves the slider to step as the user would: the step is sent once the move ends. */
	public void setValue(int step) {
		slider.setValue(step);
	}

	/** The shown text of the value. */
	public String getText() {
		return valueLabel.getText();
	}

	public void stateChanged(ChangeEvent e) {
		showText();
		if (!updating && !slider.getValueIsAdjusting())
			setParameter(Integer.valueOf(slider.getValue()));
	}

	private void showText() {
		valueLabel.setText(info == null ? String.valueOf(slider.getValue()) : text(info, slider.getValue()));
	}

	/** min + step index x step, with the unit. */
	static String text(MTSliderInfo info, int index) {
		BigDecimal shown = BigDecimal.valueOf(info.min).add(
				BigDecimal.valueOf(info.step).multiply(BigDecimal.valueOf(index)));
		// One digit finer than the step, so that a step such as 1/27 shows no rounding noise.
		if (info.step > 0)
			shown = shown.setScale(Math.max(0, 1 - (int) Math.floor(Math.log10(info.step))), java.math.RoundingMode.HALF_UP);
		String s = shown.stripTrailingZeros().toPlainString();
		return info.unit == null || info.unit.length() == 0 ? s : s + " " + info.unit;
	}
}
