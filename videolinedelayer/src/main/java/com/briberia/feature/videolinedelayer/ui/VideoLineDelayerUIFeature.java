/*
 * Connects the timing panel to the feature service. The constructor creates the panel, subscribes
 * to three parameters, and registers with the proxy. Incoming messages go through
 * processMessageFromService, which passes only the timing-to-reference message on to the panel.
 */
package com.briberia.feature.videolinedelayer.ui;

import com.briberia.densite.ui.widgets.Dashboard;
import com.briberia.feature.api.ui.PanelFeature;
import com.briberia.feature.api.ui.PanelFeaturesContainer;
import com.briberia.feature.videolinedelayer.VideoLineDelayerFeature.Params;
import com.briberia.icontrol.panel.MTGenericPanel;

public class VideoLineDelayerUIFeature extends PanelFeature 
{

	private static final int VERSION = 1;
	private VideoLineDelayerUI ui;

	public VideoLineDelayerUIFeature(PanelFeaturesContainer owner) 
	{
		super(VERSION, owner);
		// Creates the panel before the parameters are subscribed and registered, so the panel
		// already exists when they are set up.
		getUI();
		subscribeParameters();
		registerWithProxy();
	}
	
	public FeatureUI getPanel() 
	{
		return getUI();
	}
	
	public VideoLineDelayerUI getUI() 
	{
		if (ui == null)
		{
			ui = new VideoLineDelayerPanel();
		}
		return ui;
	}
	
	public MTGenericPanel getMainComponent() 
	{
		// This cast holds because getUI only ever creates a VideoLineDelayerPanel, which extends
		// MTGenericPanel.
		return (MTGenericPanel) getUI();
	}
	
	protected void subscribeParameters() 
	{		
		registerParameter(Params.VLD_INPUT_WINDOW);
		registerParameter(Params.VLD_OUTPUT_OFFSET);
		registerParameter(Params.VLD_OUTPUT_TIMING_TO_REF_MSG);
	}

	protected void processMessageFromService(String key, Object val) 
	{
		if (key == null)
		{
			return;
		}		
		// valueOf throws for any key that names no Params constant, and it would throw
		// NullPointerException on null, which is why null is returned early above.
		Params param = Params.valueOf(key);
		
		if (param == Params.VLD_OUTPUT_TIMING_TO_REF_MSG)
		{
			// String.valueOf turns a null val into the text "null".
			getUI().setOutputTimingToRefMsg(String.valueOf(val));
		}
	}
	
	public interface VideoLineDelayerUI extends FeatureUI
	{
		public void setOutputTimingToRefMsg(String val);
		public void registerDashboardItems(Dashboard dashboard);
	}
}
