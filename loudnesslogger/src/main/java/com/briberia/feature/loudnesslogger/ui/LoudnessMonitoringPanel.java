/*
 * Shows live loudness readings for one program: the constructor builds a parameter key from the
 * program index, binds two proxy processors on the owner's proxy, reads the monitoring-enable
 * flag, then lays out four caption labels, value labels, a meter and a chart in one of two
 * arrangements. Each incoming value reaches ProxyProcessorImpl.newVal, which sends program records
 * to updateData and enable changes to updateEnableMonitoring. Both paths share the enableLoudness
 * flag: records are dropped while it is 0, and a change to 0 puts the value labels back to "N/A"
 * and resets the meter and chart.
 */
package com.briberia.feature.loudnesslogger.ui;

import com.briberia.feature.loudnesslogger.interfaces.LoudnessControlConstants;
import com.briberia.feature.loudnesslogger.interfaces.LoudnessMonitoringConstants;
import com.briberia.icontrol.beans.GenericProxyProcessor;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.beans.ProxyProcessorListener;
import com.briberia.icontrol.panel.MTGenericPanelInterface;
import com.briberia.icontrol.service.MTParameter;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * This class is designed to display non static loudness monitor data:
 * Momentary
 * Momentary Max
 * True-peak Max
 * Short Term
 */
public class LoudnessMonitoringPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(LoudnessMonitoringPanel.class);

	/**
	 * Becomes the per-program key in the constructor by appending programIdx + 1, so program index
	 * 0 listens to the constant followed by "1".
	 */
	String paramKeyPGM = LoudnessMonitoringConstants.LOUDNESS_MONITORING_PGM;

	private MTGenericPanelInterface owner;

	// ---- GUI ----------------------------------------------------------------------------
	private JLabel[] labelName;
	private JLabel[] labelValue;
	/**
	 * Meter and chart are created by whichever layout method runs; updateData and
	 * resetAllEnableMonitoring check both for null before use.
	 */
	private LoudnessMonitorMeter pnlMeter;
	private LoudnessMonitorChart pnlChart;

	// 0: not enable 1: enable
	int enableLoudness;

	int programIdx;
	/**
	 * Chooses the layout: 2 puts the chart on the left, any other value puts it at the bottom; the
	 * two-argument constructor passes 3.
	 */
	int chartPosition;
	
	// =================================================================================
	// CONSTRUCTOR METHODS
	// =================================================================================
	public LoudnessMonitoringPanel(MTGenericPanelInterface ownerPanel, int programIdx) {
		this(ownerPanel, programIdx, 3);
	}

	/**
	 * The fields are set before the init steps because the key suffix, the bindings and the layout
	 * all read them; an exception from either step is logged and the constructor still returns.
	 */
	public LoudnessMonitoringPanel(MTGenericPanelInterface owner, int programIdx, int chartPosition) {
		this.owner = owner;
		this.programIdx = programIdx;
		this.chartPosition = chartPosition;

		// Must run before initProxyProcessors, which binds under this key.
		paramKeyPGM += (programIdx+1);

		try {
			initProxyProcessors();
			initComponents();
		} catch (Exception e) {
			log.error("[init]", e);
		}
	}

	// =================================================================================
	// PUBLIC METHODS
	// =================================================================================
	public void cleanUp() {
		// Once owner is null, getProxyParam returns -1 without touching the proxy.
		owner = null;
	}

	/**
	 * Only stores the value; the layout is chosen from chartPosition inside initComponents, which
	 * runs from the constructor, so a later call leaves the current arrangement as it is.
	 */
	public void setChartPosition(int position) {
		chartPosition = position;
	} 

	// =================================================================================
	// PRIVATE METHODS
	// =================================================================================
	private void initComponents() throws Exception{
		setLayout(new MTGridLayout(100, 100));
		
		setFont(MTBeanConstants.fnt10);

		// Index 0 is short term, 1 true-peak max, 2 momentary max and 3 momentary; updateData and
		// the reset write only labelValue 0 to 2, and neither layout adds labelValue[3].
		labelName  = new JLabel[4];
		labelValue = new JLabel[4];
		
		labelName[0] = new JLabel("Short Term (S)", JLabel.LEFT);
		labelName[1] = new JLabel("True Peak MAX", JLabel.LEFT);
		labelName[2] = new JLabel("Momentary MAX", JLabel.LEFT);
		labelName[3] = new JLabel("<html><center>Momentary<br>(M)<center></html>", JLabel.LEFT);
		
		for (int i = 0; i < labelValue.length; i++) {
			labelValue[i]= new JLabel("N/A", JLabel.LEFT);
			labelValue[i].setBorder(BorderFactory.createLoweredBevelBorder());
			// Both arrays take the panel font set just above, so setFont has to come before this
			// loop.
			labelValue[i].setFont(getFont());
			labelName[i].setFont(getFont());
		}
		
		// 2: chart on the left, otherwise chart at the bottom
		if (chartPosition == 2)
			setChartLeftComponents();
		else
			setChartBottomComponents();
	}



	/**
	 * Layout the panel with the chart in the bottom and the value labels / meter on the side 
	 */
	private void setChartBottomComponents() {
		final int START_LINE   = 0;
		final int START_COLUMN = 4;

		// SHORT TERM 
		add(labelName[0], new MTGridLayoutConstraint(START_LINE+0, START_COLUMN+0, 10, 45));
		add(labelValue[0], new MTGridLayoutConstraint(START_LINE+10, START_COLUMN+0, 10, 45));

		// MOMENTARY MAX / TRUE PEAK MAX
		add(labelName[1], new MTGridLayoutConstraint(START_LINE+20, START_COLUMN+0, 10, 45));
		add(labelValue[1], new MTGridLayoutConstraint(START_LINE+30, START_COLUMN+0, 10, 45));

		add(labelName[2], new MTGridLayoutConstraint(START_LINE+0, START_COLUMN+49, 10, 43));
		add(labelValue[2], new MTGridLayoutConstraint(START_LINE+10, START_COLUMN+49, 10, 43));

		// MOMENTARY
		add(labelName[3], new MTGridLayoutConstraint(START_LINE+89, START_COLUMN+66, 11, 34));

		pnlChart = new LoudnessMonitorChart();
		pnlChart.setShowScaleY(false);
		add(pnlChart, new MTGridLayoutConstraint(START_LINE+45, START_COLUMN-1, 43, 80));

		pnlMeter = new LoudnessMonitorMeter(LoudnessMonitorMeter.LoudnessMeterDisplayMode.SINGLE_ZONE);
		add(pnlMeter, new MTGridLayoutConstraint(START_LINE+45, START_COLUMN+79, 43, 15));
	}

	/**
	 * Layout the panel with the chart on the left and the value labels/meter on the right.
	 */
	private void setChartLeftComponents() {
		final int[] CHART_DIM = {15, 7, 60, 44};
		// TL, TC, W, H
		
		final int[] METER_DIM = {
			CHART_DIM[0],
			CHART_DIM[1] + CHART_DIM[3],
			CHART_DIM[2],
			9
		};
		// TL, TC, W, H

		pnlChart = new LoudnessMonitorChart();
		pnlChart.setShowScaleY(false);
		add(pnlChart, new MTGridLayoutConstraint(
			CHART_DIM[0], CHART_DIM[1], CHART_DIM[2], CHART_DIM[3]
		));
	
		pnlMeter = new LoudnessMonitorMeter(LoudnessMonitorMeter.LoudnessMeterDisplayMode.SINGLE_ZONE);
		add(pnlMeter, new MTGridLayoutConstraint(
			METER_DIM[0], METER_DIM[1], METER_DIM[2], METER_DIM[3]
		));

		final int[] LABEL_DIM = {10, 70, 10, 23};
		// TL, TC, W, H

		// MOMENTARY MAX / TRUE PEAK MAX
		add(labelName[1], new MTGridLayoutConstraint(LABEL_DIM[0], LABEL_DIM[1], LABEL_DIM[2], LABEL_DIM[3]));
		add(labelValue[1], new MTGridLayoutConstraint(LABEL_DIM[0]+10, LABEL_DIM[1], LABEL_DIM[2], LABEL_DIM[3]));

		add(labelName[2], new MTGridLayoutConstraint(LABEL_DIM[0]+23, LABEL_DIM[1], LABEL_DIM[2], LABEL_DIM[3]));
		add(labelValue[2], new MTGridLayoutConstraint(LABEL_DIM[0]+33, LABEL_DIM[1], LABEL_DIM[2], LABEL_DIM[3]));

		// SHORT TERM 
		add(labelName[0], new MTGridLayoutConstraint(LABEL_DIM[0]+46, LABEL_DIM[1], LABEL_DIM[2], LABEL_DIM[3]));
		add(labelValue[0], new MTGridLayoutConstraint(LABEL_DIM[0]+56, LABEL_DIM[1], LABEL_DIM[2], LABEL_DIM[3]));

		// MOMENTARY
		add(labelName[3], new MTGridLayoutConstraint(LABEL_DIM[0]+66, METER_DIM[1]-5, LABEL_DIM[2], 34));

	}

	/**
	 * One listener instance serves both bindings and tells them apart by key in newVal.
	 * enableLoudness is read right after binding; if the proxy lacks the parameter it becomes -1,
	 * which is non-zero, so updateData treats monitoring as enabled.
	 */
	private void initProxyProcessors() {
		ProxyProcessorImpl ppImpl = new ProxyProcessorImpl();
		GenericProxyProcessor pp;

		pp = new GenericProxyProcessor(paramKeyPGM, ppImpl);
		pp.setProxy(owner.getProxy());
		owner.bindItem(pp, paramKeyPGM);

		pp = new GenericProxyProcessor(LoudnessControlConstants.GLOBAL_CONFIG_ENABLE_MONITORING_KEY, ppImpl);
		pp.setProxy(owner.getProxy());
		owner.bindItem(pp, LoudnessControlConstants.GLOBAL_CONFIG_ENABLE_MONITORING_KEY);

		enableLoudness = getProxyParam(LoudnessControlConstants.GLOBAL_CONFIG_ENABLE_MONITORING_KEY);
	}

	class ProxyProcessorImpl implements ProxyProcessorListener {
		
		/**
		 * Keys other than the two bound ones are ignored; an exception from either update is
		 * logged here and not rethrown.
		 */
		public void newVal(String key, Object val) {
			try {
				if (key.equals(paramKeyPGM)) {
					updateData(val);
				} else if (key.equals(LoudnessControlConstants.GLOBAL_CONFIG_ENABLE_MONITORING_KEY)) {
					updateEnableMonitoring(val);
				}
			} catch (Exception e) {
				log.error("[newVal", e);
			}
		}

		public void newInfo(String param, Object info) {
			// not implemented
		}
	}

	/**
	 * Expects a Float[] whose positions are given by the IDX_ constants; any other value type is
	 * ignored.
	 */
	private void updateData(Object val) {
		if(enableLoudness == 0)
			return;

		if (val instanceof Float[]) {
			Float[] record = (Float[]) val;
			if (record.length < 6) {
				log.error("[updateData] received wrong record size ="+record.length);
			}

			float momentary = record[LoudnessMonitoringConstants.IDX_MOMENTARY];
			float momentaryMax = record[LoudnessMonitoringConstants.IDX_MOMENTARY_MAX];
			float momentaryShortTerm = record[LoudnessMonitoringConstants.IDX_MOMENTARY_SHORT_TERM];
			float truePeakMax = record[LoudnessMonitoringConstants.IDX_TRUE_PEAK_MAX];

			// read but not used
			float loudnessIndex = record[LoudnessMonitoringConstants.IDX_TIMESTAMP];

			// index into LoudnessMonitoringConstants.TXT_UNIT
			int loudnessUnit = record[LoudnessMonitoringConstants.IDX_UNIT].intValue();

			// %.1f rounds to one decimal, so a short term of -23.04 with unit index 0 shows -23.0
			// followed by TXT_UNIT[0]; true peak is always labelled dBFS, while short term and
			// momentary max use the unit sent in the record.
			labelValue[0].setText(String.format("%.1f %s", momentaryShortTerm, LoudnessMonitoringConstants.TXT_UNIT[loudnessUnit]));
			labelValue[1].setText(String.format("%.1f dBFS",  truePeakMax));
			labelValue[2].setText(String.format("%.1f %s", momentaryMax, LoudnessMonitoringConstants.TXT_UNIT[loudnessUnit]));  
			// The momentary value feeds the meter alone, while the chart receives short term and
			// momentary together.
			if (pnlMeter != null)
				pnlMeter.setValue(momentary);
			if (pnlChart != null)
				pnlChart.setValue(momentaryShortTerm, momentary);
		}
	}

	/**
	 * Only Integer values are taken; the new flag is stored before the reset so the reset sees it.
	 */
	private void updateEnableMonitoring(Object val) {
		if (val instanceof Integer) {
			enableLoudness = (Integer) val;
			resetAllEnableMonitoring();
		}
	}

	/**
	 * Clears only when monitoring is turned off; turning it on leaves "N/A" shown until the next
	 * record arrives.
	 */
	private void resetAllEnableMonitoring() {
		// reset
		if (enableLoudness == 0) {
			labelValue[0].setText("N/A");
			labelValue[1].setText("N/A");
			labelValue[2].setText("N/A");
			if (pnlMeter != null)
				pnlMeter.reset();
			if (pnlChart != null)
				pnlChart.reset();
		}
	}

	/**
	 * Reads an Integer parameter from the owner's proxy, returning -1 when the owner, proxy or
	 * parameter is absent or when the read throws, for example when the value is not an Integer.
	 */
	private int getProxyParam(String key) {
		try {
			if (owner == null || owner.getProxy() == null) {
				return -1;
			} else {
				MTParameter p = (MTParameter) owner.getProxy().getParameter(key);
				if (p == null) {
					return -1;
				} else {
					return (Integer) p.getValue();
				}
			}
		} catch (Exception ex) {
			log.error("[getProxyParam]", ex);
			return -1;
		}
	}
}
