/*
 * An example plays three roles around the loudness features: the card service that feeds them card
 * messages and collects what they send to clients, a logger that subscribes through
 * LoudnessLoggerProxy to a LoudnessLoggerServer on loopback, and the card panel showing the
 * control and logger panels. All values meet in the params map: sendToClients, notifyParameters
 * and card each store into it and then tell the MTGenProxy which keys changed, while getParameter
 * and getGenericParam read from it. Client writes reach the control feature through setParameter,
 * and commands meant for the card are only printed. main runs its steps in a fixed order and opens
 * a window only when a display is present.
 */
package com.briberia.feature.examples;

import com.briberia.feature.api.ServiceFeaturesCommunicationHandler;
import com.briberia.feature.api.ui.PanelFeaturesContainer;
import com.briberia.feature.loudnesslogger.LoudnessControlFeature;
import com.briberia.feature.loudnesslogger.LoudnessLoggerFeature;
import com.briberia.feature.loudnesslogger.LoudnessLoggerProxy;
import com.briberia.feature.loudnesslogger.LoudnessMonitoring;
import com.briberia.feature.loudnesslogger.XVP3901LoggerStructure;
import com.briberia.feature.loudnesslogger.XVPLoudnessLoggerFeature;
import com.briberia.feature.loudnesslogger.interfaces.LoudnessControlFeatureClassOwner;
import com.briberia.feature.loudnesslogger.ui.LoudnessControlPanel;
import com.briberia.feature.loudnesslogger.ui.LoudnessLoggerPanel;
import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTGenProxy;
import com.briberia.icontrol.service.MTGenericService_RI;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.subscription.data.ChannelInfo;
import com.briberia.icontrol.subscription.data.ChannelSubscriptionRequest;
import com.briberia.icontrol.subscription.data.ChannelSubscriptionResponse;
import com.briberia.icontrol.subscription.data.DeviceMetadata;
import com.briberia.icontrol.subscription.data.LoggerSubscriberInfo;
import com.briberia.loudness.logger.LoudnessLoggerServer;
import com.briberia.module.api.GenericParamInterface;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.server.RMISocketFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Plays the card service that owns the loudness features (card messages, client values, sources),
 * a logger subscribing through the publisher proxy to a stand-in logger on loopback, and the card
 * panel that shows the control and logger panels bound to the values through an MTGenProxy.
 */
public class LoudnessExample implements ServiceFeaturesCommunicationHandler, LoudnessControlFeatureClassOwner,
		MTGenericService_RI, LoudnessLoggerFeature.ServiceInfoProvider, PanelFeaturesContainer {
	/**
	 * Shared value store for the whole example: the control feature gets it in initInfo and every
	 * client update lands here.
	 */
	private final Map<Object, Object> params = new HashMap<Object, Object>();
	private final MTGenProxy proxy = new MTGenProxy(this, new HashMap<Object, Object>());
	/**
	 * Set in main before any card message, since card and setParameter hand everything to it.
	 */
	private LoudnessControlFeature control;
	/**
	 * Set only around the monitoring packet, so its per-key client updates are not printed one by
	 * one.
	 */
	private boolean quiet;

	public static void main(String[] args) throws Exception {
		// The platform exports the logger adapter over RMI: on loopback only here.
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			public ServerSocket createServerSocket(int port) throws IOException {
				return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			}

			public Socket createSocket(String host, int port) throws IOException {
				return new Socket(host, port);
			}
		});
		LoudnessExample card = new LoudnessExample();
		// The service starts its control feature first: its info map also holds the logging status.
		LoudnessControlFeature control = new LoudnessControlFeature(card, 4);
		card.control = control;
		// initInfo gets the shared params map before initFeature runs.
		control.initInfo(card.params);
		control.initFeature();
		LoudnessLoggerServer logger = new LoudnessLoggerServer(0);
		System.out.println("-- stand-in logger on " + logger.getAddress() + ":" + logger.getPort());

		XVP3901LoggerStructure structure = new XVP3901LoggerStructure("card slot 3");
		XVPLoudnessLoggerFeature feature = new XVPLoudnessLoggerFeature(2, card, structure, "card", "S1", card);
		LoudnessLoggerProxy publisher = new LoudnessLoggerProxy(card, new HashMap<Object, Object>(), feature, "S1");
		// Prints the first initialization command the logger feature would send to the card.
		System.out.println("init command: " + Arrays.toString(feature.getInitializationCommands().get(0)));
		structure.decode(0x0131, bytes(0, 0));
		List<ChannelInfo> channels = publisher.getAvailableChannels();
		System.out.println("channels: " + channels);

		System.out.println("-- two loggers subscribe");
		LoggerSubscriberInfo who = new LoggerSubscriberInfo(logger.getAddress(), logger.getPort(), "news-desk", "example");
		// The first subscription is made before the card starts logging and the second after the
		// new session begins; both use the same logger address and port.
		ChannelSubscriptionResponse<LoggerSubscriberInfo> first = publisher.subscribe(
				new ChannelSubscriptionRequest<LoggerSubscriberInfo>(channels.get(0), who));
		System.out.println("subscribe " + channels.get(0).getId() + ": " + first);
		System.out.println("-- the card starts logging: settings, timestamp, new session, two packets");
		structure.decode(0x0131, bytes(0, 1));
		structure.decode(0x1709, bytes(0xB9, 0x2A));
		structure.decode(0x0141, bytes(0, 3, 0, 0, 0, 150));
		structure.decode(0x013D, new byte[0]);
		ChannelSubscriptionResponse<LoggerSubscriberInfo> second = publisher.subscribe(
				new ChannelSubscriptionRequest<LoggerSubscriberInfo>(channels.get(1), who));
		System.out.println("subscribe " + channels.get(1).getId() + ": " + second);
		for (int seq = 0; seq < 4; seq += 2)
			structure.decode(0x013F, packet(seq));
		// Session 0 is the first connection the logger server accepted; the first 16 header lines
		// are printed and the rest only counted.
		LoudnessLoggerServer.Session session = logger.getSessions().get(0);
		System.out.println("logger answered: " + session.getAnswer() + " to " + session.getHeaders().size() + " header lines:");
		List<String> headers = session.getHeaders();
		for (String line : headers.subList(0, 16))
			System.out.println("  " + line);
		System.out.println("  ... and " + (headers.size() - 16) + " definition lines");

		System.out.println("-- the first logger unsubscribes");
		System.out.println("unsubscribe: " + publisher.unsubscribe(
				new ChannelSubscriptionRequest<LoggerSubscriberInfo>(first.getSubscription())));
		// The session's data is read only after awaitClosed returns.
		logger.awaitClosed(1, 5000);
		System.out.println("logger received " + session.getData().length + " bytes: " + Arrays.toString(session.getData()));

		System.out.println("-- loudness monitoring (4 programs) on the card's messages");
		// A separate monitoring object for 4 programs, fed raw card messages by number.
		LoudnessMonitoring monitoring = new LoudnessMonitoring(card, 4);
		monitoring.processMessage(5897, bytes(0x01, 0x43, 0x30));
		monitoring.processMessage(305, bytes(0, 0));
		card.quiet = true;
		// quiet hides the per-key prints for this packet; afterwards only PGM1's Float array is
		// printed, read back from params.
		monitoring.processMessage(319, monitoringPacket());
		card.quiet = false;
		System.out.println("to clients: dLoudnessMonitoringPGM1 = "
				+ Arrays.toString((Float[]) ((MTParameter) card.params.get("dLoudnessMonitoringPGM1")).getValue()));

		System.out.println("-- loudness control (4 programs) on the card's messages");
		// Each card call turns its ints into bytes, runs them through the control feature and
		// pushes every changed value into params and the proxy.
		card.card(1, 0xB9, 0x53, 0x35);
		card.card(2, 0, 10 << 2, 0, 0, 1, 2, 3, 4, 5);
		card.card(2, 1, 1, 2, 6, 7, 8, 9, 10, 11);
		card.card(3, 0);
		card.card(5, 0x04);
		card.card(4, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		card.card(7, 24, 23, 31, 31, 10, 1, 0, 0);
		card.card(323, 0, 'N', 'e', 'w', 's');
		// Reads the resulting values straight from params, the same map getParameter serves.
		for (String key : new String[] { "GlobalConfigMeterMode", "GlobalConfigTarget", "GlobalConfigProgramControl1",
				"PGMManualCodingMode0", "GlobalConfigProgramSelectButton1", "GlobalConfigRunningButton", "dSegmentName" })
			System.out.println(key + " = " + card.params.get(key));
		System.out.println("-- a client sets the target to -24, selects key 4 of program 2 and CH8 for program 1's Left");
		// These go through setParameter, which prints the request and returns control.setParam's
		// result boxed.
		card.setParameter("GlobalConfigTarget", "SET", Integer.valueOf(23));
		card.setParameter("GlobalConfigProgramSelectButton1", "SET", "4");
		card.setParameter("PGMLeftInputChannel0", "SET", Integer.valueOf(7));

		// Without a display the remaining subscription is ended and the logger closed before
		// returning; with one, both stay open while the window runs.
		if (GraphicsEnvironment.isHeadless()) {
			publisher.unsubscribe(new ChannelSubscriptionRequest<LoggerSubscriberInfo>(second.getSubscription()));
			logger.close();
			return;
		}
		SwingUtilities.invokeLater(() -> {
			// An empty MTGenericPanel hosts the control panel; its proxy is attached after the
			// control panel is created on it.
			MTGenericPanel cardPanel = new MTGenericPanel() {
				protected void initComponents() {
				}
			};
			LoudnessControlPanel controlPanel = new LoudnessControlPanel(cardPanel, 4);
			cardPanel.setProxy(card.proxy);
			// The logger panel takes this object as its PanelFeaturesContainer.
			LoudnessLoggerPanel loggerPanel = new LoudnessLoggerPanel(1, card);
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab("Loudness control", controlPanel);
			tabs.addTab("Loudness logger", (MTGenericPanel) loggerPanel.getPanel());
			JFrame frame = new JFrame("Loudness");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(tabs);
			frame.setSize(820, 600);
			frame.setVisible(true);
		});
	}

	/** A card message for the control feature, whose changed values go to the clients. */
	private void card(int type, int... data) {
		// A LinkedHashMap keeps the keys in the order the control feature changed them, so params
		// and the proxy see them in that order.
		Map<Object, Object> changed = new LinkedHashMap<Object, Object>();
		control.processMessage(type, bytes(data), changed);
		for (Map.Entry<Object, Object> e : changed.entrySet())
			params.put(e.getKey(), e.getValue());
		// Values are stored in params before the proxy is told, so a refresh reads the new values.
		proxy.parametersChanged(changed.keySet());
	}

	private static byte[] bytes(int... data) {
		// Each int is cut to its low 8 bits: 0xB9 (185) becomes -71, while 10 << 2 stays 40.
		byte[] b = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			b[i] = (byte) data[i];
		return b;
	}

	/** A log packet of two 29-byte samples, numbered seq and seq + 1. */
	private static byte[] packet(int seq) {
		// 62 bytes: a 4-byte prefix with seq in byte 3, then 58 sample bytes; main sends seq 0 and
		// 2, so the four samples are numbered 0 to 3.
		byte[] p = new byte[4 + 58];
		p[3] = (byte) seq;
		for (int i = 0; i < 58; i++)
			p[4 + i] = (byte) (seq * 58 + i);
		return p;
	}

	/**
	 * Two 30-byte monitoring samples: program 1 at momentary 32768 then 16384, true peak 12.5;
	 * program 2 at momentary 8192, true peak 8.0.
	 */
	private static byte[] monitoringPacket() {
		// A 4-byte prefix plus two 30-byte samples at offsets 4 and 34: 4 + 30 + 30 = 64.
		byte[] p = new byte[64];
		for (int s = 4; s < 64; s += 30) {
			p[s + 1] = 125;
			// The only byte that differs between the two samples: 0x80 in the first and 0x40 in
			// the second.
			p[s + 4] = (byte) (s == 4 ? 0x80 : 0x40);
			p[s + 6] = 80;
			p[s + 9] = 0x20;
		}
		return p;
	}

	// The card service's side

	public void sendMessageToCard(String type, boolean sleep, byte[] msg) {
		System.out.println("to card: " + type + " " + Arrays.toString(msg));
	}

	public void sendToClients(String key, MTParameter param) {
		if (!quiet)
			System.out.println("to clients: " + key + " = " + param);
		params.put(key, param);
		proxy.parametersChanged(Collections.singleton(key));
	}

	public void setCardCommand(GenericParamInterface source, int opcode, byte[] msg, String key, boolean isGet) {
		// Card commands are only printed, with their opcode and the key that caused them.
		System.out.println("to card: " + opcode + " " + Arrays.toString(msg) + " (" + key + ")");
	}

	public void changeParameterI(Map exMap, String key, boolean isActive, String name) {
		MTParameter p = (MTParameter) params.get(key);
		// Keys not in params are ignored.
		if (p == null)
			return;
		if (p.getValue() instanceof MTChoiceInfo)
			((MTChoiceInfo) p.getValue()).isActive = isActive;
		// The copy keeps value, type and access and carries the new active flag into exMap.
		exMap.put(key, new MTParameter(p.getValue(), p.getType(), isActive, p.getAccess()));
	}

	public Object setGenericParam(GenericParamInterface source, Object key, Object val, Map exMap) {
		// Writes into the caller's map only, returning the previous value for that key or null.
		return exMap.put(key, val);
	}

	public Object getGenericParam(GenericParamInterface source, Object key) {
		return params.get(key);
	}

	public Map getParameters() {
		return params;
	}

	public void notifyParameters(Map map) {
		// Merges the whole map, then tells the proxy about all its keys at once.
		params.putAll(map);
		proxy.parametersChanged(map.keySet());
	}

	public Object getParameter(Object key) {
		return params.get(key);
	}

	public Object setParameter(Object key, String type, Object value) {
		System.out.println("client " + type + " " + key + " = " + value);
		// Every client write goes to the control feature; its boolean result is boxed for the
		// proxy.
		return Boolean.valueOf(control.setParam(key, type, value));
	}

	public DeviceMetadata getDeviceMetadata() {
		// Built fresh on each call, naming the card with source id slot3.
		DeviceMetadata metadata = new DeviceMetadata("card");
		metadata.setSourceId("slot3");
		return metadata;
	}

	public Map<Integer, String> getSources() {
		// Insertion order keeps Program 1 before Program 2.
		Map<Integer, String> sources = new LinkedHashMap<Integer, String>();
		sources.put(1, "Program 1");
		sources.put(2, "Program 2");
		return sources;
	}

	public void register() {
		System.out.println("-- the logger feature is ready to register");
	}

	// The card panel's side

	/** The logger panel takes infos as values: its processors only get the current value. */
	public void registerComponent(ProxyProcessor pp) {
		proxy.register(pp);
		pp.updateValue();
	}

	public boolean sendMessageToService(String key, String op, Object val) {
		try {
			// Only Boolean.TRUE counts as accepted; any other answer, or a RemoteException, gives
			// false.
			return Boolean.TRUE.equals(proxy.setParameter(key, op, val));
		} catch (RemoteException e) {
			return false;
		}
	}
}
