package com.briberia.densite.card.AMX3981.ui;

import com.briberia.densite.card.MuxDemux3XX1.service.MTDensiteService_3981;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.service.IC_StringKeys;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The AMX-3981 card's panel: one item for each parameter that MTDensiteService_128 defines. The host
 * binds it to the service with setProxy.
 */
public class AMX3981_128 extends MTGenericPanel {
	private static final long serialVersionUID = 1L;

	private static final int CHECKBOX = 3;
	private static final int COMBO = 7;
	private static final int LABEL = 10;

	protected void initComponents() {
		setLayout(new MTGridLayout(1, 2));
		// the converters have no info: each gets its AES number beside it
		JPanel conv = createGroupPane(this, "AES Sample Rate Converter", 8, 2, 0, 0, 1, 1);
		for (int i = 0; i < 8; i++) {
			conv.add(caption("AES " + (i + 1)), new MTGridLayoutConstraint(i, 0, 1, 1));
			insertItem(conv, MTDensiteService_3981.AUD_SAMPLE_RATE_CONV_AES[i], null, i, 1, 1, 1, CHECKBOX);
		}

		JPanel video = createGroupPane(this, "Timecode, Rear and RALM", 9, 2, 0, 1, 1, 1);
		insertItem(video, "vTCLine", "vTCLine_INFO", 0, 0, 1, 2, COMBO);
		insertItem(video, "vTCOp", "vTCOp_INFO", 1, 0, 1, 2, COMBO);
		insertItem(video, "dDVITCMonitoring", "dDVITCMonitoring_INFO", 2, 0, 1, 2, LABEL);
		// the warning has no info either
		video.add(caption("Insertion Warning"), new MTGridLayoutConstraint(3, 0, 1, 1));
		insertItem(video, "dWarningLineInsert", null, 3, 1, 1, 1, LABEL).setCellsForComponents(0, 1);
		insertItem(video, "dRearType", "dRearType_INFO", 4, 0, 1, 2, LABEL);
		for (int i = 0; i < 4; i++)
			insertItem(video, IC_StringKeys.METER_ENABLED[i], IC_StringKeys.METER_ENABLED_INFO[i], 5 + i, 0, 1, 2, COMBO);
	}

	private static JLabel caption(String text) {
		JLabel label = new JLabel(text);
		label.setFont(MTBeanConstants.fnt10);
		return label;
	}
}
