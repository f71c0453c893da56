/*
 * Simulates, in one object, a card service that owns a VideoLineDelayerFeature and a card panel
 * that shows that feature's UI, the two joined through an MTGenProxy whose service is this same
 * object. Card writes from the feature arrive at sendMessageToCard, which decodes the value and
 * feeds a new input-settings report back to the feature. Values the feature publishes go into
 * params and are announced to the proxy, and the registered dashboard items read them back. main
 * must assign feature before any write or client SET arrives, because sendMessageToCard,
 * reportInputSettings and setParameter all use it.
 */
package com.briberia.feature.examples;

import com.briberia.densite.ui.widgets.Dashboard;
import com.briberia.densite.ui.widgets.DashboardStatusItem;
import com.briberia.feature.api.ServiceFeaturesCommunicationHandler;
import com.briberia.feature.api.ui.PanelFeaturesContainer;
import com.briberia.feature.videolinedelayer.VideoLineDelayerFeature;
import com.briberia.feature.videolinedelayer.VideoLineDelayerFeature.Params;
import com.briberia.feature.videolinedelayer.ui.VideoLineDelayerUIFeature;
import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.service.MTGenProxy;
import com.briberia.icontrol.service.MTGenericService_RI;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTSliderInfo;
import com.briberia.icontrol.service.MTStatus;
import com.briberia.icontrol.service.MTStatusInfo;
import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.icontrol.service.ServiceAlarmCommand;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.ServiceAlarmHandler;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Plays the card service that owns a VideoLineDelayerFeature (its communication handler, message
 * parser and alarms) and the card panel that shows the feature's panel, the two joined through an
 * MTGenProxy. The card answers each setting it receives by reporting its new input settings.
 */
public class VideoLineDelayerExample implements ServiceFeaturesCommunicationHandler, MTGenericService_RI,
		PanelFeaturesContainer {
	/**
	 * Published MTParameters keyed by client key; getParameter serves them to the proxy and its
	 * processors, and gives null for a key that was never published.
	 */
	private final Map<Object, Object> params = new HashMap<Object, Object>();
	/**
	 * Built over this object, so the panel's SETs made through it come back to setParameter here,
	 * and parametersChanged makes registered processors re-read params.
	 */
	private final MTGenProxy proxy = new MTGenProxy(this, new HashMap<Object, Object>());
	/**
	 * Set in main right after construction.
	 */
	private VideoLineDelayerFeature feature;
	/** The card's input window (from 1) and output offset in pixels. */
	private int window = 1;
	/**
	 * Starts at 0 and is kept with window so that a write changing one setting can re-report the
	 * other unchanged.
	 */
	private int pixelOffset;

	public static void main(String[] args) {
		VideoLineDelayerExample card = new VideoLineDelayerExample();
		// The service's message parser: the parameter's number, then the value on two bytes.
		card.feature = new VideoLineDelayerFeature(1, card, (id, val) -> {
			int v = (Integer) val;
			// Example: value 300 gives (byte)(300 >> 8) = 0x01 and (byte)300 = 0x2C; bits above 16
			// are dropped.
			return new byte[] { (byte) Params.valueOf(id).ordinal(), (byte) (v >> 8), (byte) v };
		}, "AMX-3981", "S1");
		VideoLineDelayerFeature feature = card.feature;

		ServiceAlarmGroup root = new ServiceAlarmGroup("dServiceAlarmGroup", "AMX-3981");
		Map<String, ServiceAlarm2> alarms = new HashMap<String, ServiceAlarm2>();
		List<ServiceAlarmCommand> commands = new ArrayList<ServiceAlarmCommand>();
		// initAlarms is given the empty root group and collections; main prints root and commands
		// after the timing report to show what they then hold.
		feature.initAlarms(root, new ServiceAlarmHandler(), alarms, commands);

		System.out.println("-- initialize");
		feature.initialize();
		System.out.println("-- format 2 (HD1080I_60)");
		feature.setVideoFormat(2);
		System.out.println("-- card reports window 3, offset 270 pixels");
		// Goes through reportInputSettings so the fields match what the feature was told.
		card.reportInputSettings(3, 270);
		System.out.println("-- card reports input timing outside range");
		feature.processInputTimingRangeAlarm(1);
		System.out.println("alarms: " + root);
		System.out.println("alarm events: " + commands);

		System.out.println("-- card panel");
		// Panel side: the UI feature uses this object as its container, and its dashboard items
		// are registered with the same proxy that receives the service's changes.
		VideoLineDelayerUIFeature uiFeature = new VideoLineDelayerUIFeature(card);
		Dashboard dashboard = new Dashboard();
		uiFeature.getUI().registerDashboardItems(dashboard);
		for (DashboardStatusItem item : dashboard.getDashboardItems())
			card.registerComponent(item);
		// Assumes the dashboard has at least one item, since get(0) throws on an empty list.
		System.out.println("dashboard " + dashboard.getDashboardItems().get(0).getParamID() + ": "
				+ dashboard.getDashboardItems().get(0).getState());
		System.out.println("-- a client SETs VLD_INPUT_WINDOW to step 4");
		// The SET travels through the proxy to setParameter and then feature.setParameter; if the
		// feature writes to the card, sendMessageToCard adds INPUT_WINDOW_MIN_VAL to the decoded
		// step and reports that as the new window.
		card.sendMessageToService(Params.VLD_INPUT_WINDOW.name(), "SET", Integer.valueOf(4));
		// Prints the feature's own answer for a key it may not know.
		System.out.println("SET of an unknown key accepted: "
				+ card.sendMessageToService("VLD_NO_SUCH", "SET", Integer.valueOf(1)));

		// With no display, the run ends after the console part.
		if (GraphicsEnvironment.isHeadless())
			return;
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Video Line Delayer");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(dashboard, BorderLayout.NORTH);
			frame.add(uiFeature.getMainComponent(), BorderLayout.CENTER);
			frame.setSize(420, 200);
			frame.setVisible(true);
		});
	}

	/** The card's report of its input settings, handed to the feature as the service would. */
	private void reportInputSettings(int window, int pixelOffset) {
		// Fields are updated before the feature is notified so later writes that change only one
		// setting reuse the latest values.
		this.window = window;
		this.pixelOffset = pixelOffset;
		feature.processInputVideoSettings(window, pixelOffset);
	}

	// The card service's side

	public void sendMessageToCard(String type, boolean sleep, byte[] msg) {
		// Needs msg to hold at least three bytes.
		System.out.printf("to card: %s %02x %02x %02x%n", type, msg[0], msg[1], msg[2]);
		// Reads bytes 1 and 2 as a signed 16-bit value: 0x01, 0x2C gives 300. The mask stops a low
		// byte such as 0xF0 from sign-extending, and the short cast makes 0xFF, 0xFF read as -1.
		int val = (short) ((msg[1] << 8) | (msg[2] & 0xff));
		// Types other than the window and the offset are only printed.
		if (Params.VLD_INPUT_WINDOW.name().equals(type))
			reportInputSettings(val + VideoLineDelayerFeature.INPUT_WINDOW_MIN_VAL, pixelOffset);
		else if (Params.VLD_OUTPUT_OFFSET.name().equals(type))
			reportInputSettings(window, feature.convertUsecOffsetToPixel(val));
	}

	/**
	 * The key is stored before it is announced, so processors that re-read on parametersChanged
	 * see the new value.
	 */
	public void sendToClients(String key, MTParameter param) {
		System.out.println("to clients: " + key + " = " + describe(param.getValue()));
		params.put(key, param);
		proxy.parametersChanged(Collections.singleton(key));
	}

	public Object getParameter(Object key) {
		return params.get(key);
	}

	public Object setParameter(Object key, String type, Object value) {
		// Wrapped in a Boolean so that sendMessageToService can compare the feature's answer
		// against Boolean.TRUE.
		return Boolean.valueOf(feature.setParameter(key, type, value));
	}

	// The card panel's side

	public void registerComponent(ProxyProcessor pp) {
		proxy.register(pp);
		// Info first, then value, so a processor registered after values were published shows them
		// at once.
		pp.updateInfoValue();
		pp.updateValue();
	}

	public boolean sendMessageToService(String key, String op, Object val) {
		try {
			// A null or non-Boolean answer counts as rejected, and so does a RemoteException.
			return Boolean.TRUE.equals(proxy.setParameter(key, op, val));
		} catch (RemoteException e) {
			return false;
		}
	}

	private static String describe(Object val) {
		if (val instanceof MTSliderInfo) {
			MTSliderInfo i = (MTSliderInfo) val;
			// Example output: "slider name 0.000..10.000 step 0.1000 page 5 us".
			return String.format("slider %s %.3f..%.3f step %.4f page %d %s", i.name, i.min, i.max, i.step,
					i.fastStep, i.unit);
		}
		if (val instanceof MTStatusInfo) {
			StringBuilder s = new StringBuilder("status " + ((MTStatusInfo) val).name);
			for (MTStatus st : ((MTStatusInfo) val).status)
				s.append(" [").append(st.label).append(" level ").append(st.level).append(']');
			return s.toString();
		}
		// Other values are printed in quotes, so a null shows as "null".
		return "\"" + val + "\"";
	}
}
