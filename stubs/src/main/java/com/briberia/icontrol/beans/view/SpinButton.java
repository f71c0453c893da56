// Stand-in for the platform's SpinButton: a spinner on an inside grid panel that also holds its label.
package com.briberia.icontrol.beans.view;

import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;

import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class SpinButton extends JPanel implements RangeControlledObject {
	private static final long serialVersionUID = 1L;

	private final JPanel insidePanel;
	private final JSpinner spinner;
	private final SpinnerNumberModel model = new SpinnerNumberModel(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
	private final List<RangeControlledListener> listeners = new CopyOnWriteArrayList<RangeControlledListener>();
	/** Set while the value is shown from outside, so that listeners are not told. */
	private boolean updating;

	/**
	 * The inside panel is a rows x cols grid; the spinner takes its cells from (row, col), height x width.
	 * framed draws a line around it. This stand-in binds no paramID (callers pass null) and draws the
	 * spinner one way whatever vertical and wrap say.
	 */
	public SpinButton(boolean framed, String paramID, boolean vertical, boolean wrap, int rows, int cols, int row,
			int col, int height, int width) {
		super(new BorderLayout());
		insidePanel = new JPanel(new MTGridLayout(rows, cols));
		spinner = new JSpinner(model);
		spinner.setEditor(new JSpinner.NumberEditor(spinner, "#"));
		spinner.setFont(MTBeanConstants.fnt10);
		insidePanel.add(spinner, new MTGridLayoutConstraint(row, col, height, width));
		add(insidePanel);
		if (framed)
			setBorder(BorderFactory.createEtchedBorder());
		model.addChangeListener(e -> {
			if (!updating) {
				int value = model.getNumber().intValue();
				for (RangeControlledListener l : listeners)
					l.valueSelected(this, value);
			}
		});
	}

	public JPanel getInsidePanel() {
		return insidePanel;
	}

	public void addRangeControlledListener(RangeControlledListener listener) {
		listeners.add(listener);
	}

	/** Shows value without telling the listeners. */
	public void updateValue(int value) {
		updating = true;
		try {
			model.setValue(value);
		} finally {
			updating = false;
		}
	}

	/**
	 * Sets the range and step of the spinner. This stand-in draws no scale, decimals or unit (callers pass
	 * 1, 0 and null) and leaves the enabled state to setBeanEnabled.
	 */
	public void updateGui(int min, int max, int step, int scale, int decimals, String unit, boolean showValue) {
		updating = true;
		try {
			model.setMinimum(min);
			model.setMaximum(max);
			model.setStepSize(step);
		} finally {
			updating = false;
		}
	}

	public void setBeanEnabled(boolean enabled) {
		spinner.setEnabled(enabled);
	}

	/** Releases the spin: no listener is told anything after this. */
	public void killIt() {
		listeners.clear();
	}
}
