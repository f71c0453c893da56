/*
 * Builds a Swing panel with a timing message label and two parameter rows, for the input window
 * and the output offset, and adds a timing status item to a dashboard. initComponents lays out the
 * rows. setOutputTimingToRefMsg updates the label afterwards. registerDashboardItems is a separate
 * call that takes the dashboard it is given.
 */
package com.briberia.feature.videolinedelayer.ui;

import com.briberia.densite.ui.widgets.Dashboard;
import com.briberia.densite.ui.widgets.DashboardStatusItem;
import com.briberia.densite.ui.widgets.DashboardStatusItem.DashboardItemState;
import com.briberia.densite.ui.widgets.DashboardStatusItem.DashboardItemStateMetaData;
import com.briberia.densite.ui.widgets.services.ImageStore;
import com.briberia.feature.videolinedelayer.VideoLineDelayerFeature.Params;
import com.briberia.feature.videolinedelayer.ui.VideoLineDelayerUIFeature.VideoLineDelayerUI;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.panel.MTGenericPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class VideoLineDelayerPanel extends MTGenericPanel implements VideoLineDelayerUI
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(VideoLineDelayerPanel.class);
	
	
	/**
	 * Created only in initComponents, so setOutputTimingToRefMsg needs initComponents to have run
	 * first, or this is still null.
	 */
	private JLabel outputTimingToRefLbl;
	
	protected void initComponents()
	{	
		// Each add or insertItem uses the current value and then increments it. That puts the
		// label in row 0, the input window in row 1 and the output offset in row 2.
		int index = 0;
		
		this.setLayout(new MTGridLayout(4, 1));
		this.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		
		outputTimingToRefLbl = new JLabel();
		outputTimingToRefLbl.setFont(MTBeanConstants.fnt10);
		outputTimingToRefLbl.setAlignmentX(LEFT_ALIGNMENT);		
		add(outputTimingToRefLbl, new MTGridLayoutConstraint(index++, 0, 1, 1));
		
		insertItem(this, Params.VLD_INPUT_WINDOW.name(),Params.VLD_INPUT_WINDOW.info(), index++,0, 1, 1, 5);
		insertItem(this, Params.VLD_OUTPUT_OFFSET.name(), Params.VLD_OUTPUT_OFFSET.info(),index++, 0,1, 1, 5);

	}	
		
	public void clean()
	{
	}	
	
	/**
	 * The feature calls this when the service sends the timing-to-reference message, and the new
	 * text replaces the old text in full.
	 */
	public void setOutputTimingToRefMsg(String val)
	{
		outputTimingToRefLbl.setText(val);
	}
	
	@Override
	public void registerDashboardItems(Dashboard dashboard)
	{		
		final ImageStore imgFactory = ImageStore.getInstance();	
		// Pairs each of the four states (OK, WARNING, NONE, ERROR) with an image, looking each
		// image up by name in the shared ImageStore.
		List<DashboardItemStateMetaData> metaData = new ArrayList<DashboardItemStateMetaData>();
		metaData.add(new DashboardItemStateMetaData(DashboardItemState.OK, imgFactory.getImage("TimingStatus_OK")));
		metaData.add(new DashboardItemStateMetaData(DashboardItemState.WARNING, imgFactory.getImage("TimingStatus_WARNING")));
		metaData.add(new DashboardItemStateMetaData(DashboardItemState.NONE, imgFactory.getImage("TimingStatus_NONE")));
		metaData.add(new DashboardItemStateMetaData(DashboardItemState.ERROR, imgFactory.getImage("TimingStatus_ERROR")));

		// The item is keyed by the input window status parameter, which is not one of the rows
		// shown in the panel.
		DashboardStatusItem item = new DashboardStatusItem(Params.VLD_INPUT_WINDOW_STATUS.name(), Params.VLD_INPUT_WINDOW_STATUS.info(), metaData);
		dashboard.addDashboardItem(item);
	}

}
