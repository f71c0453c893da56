/*
 * An example wires a FingerprintFeature to a card service and a FingerprintPanel played by this
 * class, printing every message that crosses between them. main registers three opcodes and a
 * lipsync mode choice, builds the feature for three feeds of 17 channels, then feeds it card
 * reports: a configuration, a format, a PNG thumbnail and two signature packets, reading the
 * signature handler back through getParameter after each. Values for clients go through
 * sendToClients into the params map and the MTGenProxy; the panel's requests come back through the
 * proxy. The card side echoes any 13-byte configuration it is sent back to the feature.
 */
package com.briberia.feature.examples;

import com.briberia.feature.api.ServiceFeaturesContainer;
import com.briberia.feature.fingerprint.common.FingerprintFeature;
import com.briberia.feature.fingerprint.common.FingerprintFeature.NeededOpcodes;
import com.briberia.feature.fingerprint.common.VideoFormat;
import com.briberia.feature.fingerprint.ui.FingerprintPanel;
import com.briberia.feature.fingerprint.ui.FingerprintPanel.FingerprintPanelContainer;
import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTGenProxy;
import com.briberia.icontrol.service.MTGenericService_RI;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.SignatureCommand;
import com.briberia.icontrol.service.SignatureCommand.Type;
import com.briberia.module.signature.SignatureServiceHandler.Descriptor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Plays the card service that owns a FingerprintFeature (two inputs and a simulated PGM output) and
 * the card panel that shows its FingerprintPanel, the two joined through an MTGenProxy. The card
 * answers each configuration it is sent by reporting it back.
 */
public class FingerprintExample implements ServiceFeaturesContainer, MTGenericService_RI, FingerprintPanelContainer {
	/**
	 * Opcodes the feature asks for by NeededOpcodes; main fills three of them before building the
	 * feature.
	 */
	private final Map<NeededOpcodes, byte[]> opcodes = new EnumMap<NeededOpcodes, byte[]>(NeededOpcodes.class);
	/**
	 * Values sent to clients plus the mode choice info put in by main; getParameter looks here
	 * before asking the feature.
	 */
	private final Map<Object, Object> params = new HashMap<Object, Object>();
	/**
	 * Built on this object, the service side that the panel's requests reach.
	 */
	private final MTGenProxy proxy = new MTGenProxy(this, new HashMap<Object, Object>());
	private FingerprintFeature feature;
	/**
	 * Timestamp of the first descriptor printed; 0 means none yet, and later times print relative
	 * to it.
	 */
	private long firstTimestamp;

	public static void main(String[] args) throws IOException {
		FingerprintExample card = new FingerprintExample();
		card.opcodes.put(NeededOpcodes.GET_LIPSYNC_CONFIG, new byte[] { 0x04, 0x10 });
		card.opcodes.put(NeededOpcodes.SET_LIPSYNC_CONFIG, new byte[] { 0x04, 0x11 });
		card.opcodes.put(NeededOpcodes.SET_LIPSYNC_WINDOW_DEFAULT, new byte[] { 0x04, 0x12 });
		MTChoiceInfo mode = new MTChoiceInfo();
		mode.name = "Lipsync";
		mode.choices = new MTChoice[] { new MTChoice("Disabled"), new MTChoice("Enabled") };
		// Stored under the _INFO key in params, so getParameter returns it without asking the
		// feature.
		card.params.put("dLipsyncMode_INFO", new MTParameter(mode));

		FingerprintFeature.Configuration config = new FingerprintFeature.Configuration();
		config.setVersion(1);
		config.setCardName("AMX-3981");
		config.setCardToken("S1");
		config.setFeedsCount(3);
		config.setChannelsPerFeed(17);
		config.setSimOutput(true);
		card.feature = new FingerprintFeature(card, config);
		FingerprintFeature feature = card.feature;

		System.out.println("-- initialization commands");
		for (byte[] msg : feature.getInitializationCommands())
			System.out.println("to card: " + Arrays.toString(msg));
		System.out.println("-- card reports feed 0: enabled, audio 1 and 2 on, zone pixels 200-1700, lines 100-900");
		// These 11 bytes have the shape sendMessageToCard echoes back: bytes 2 to 12 of a 13-byte
		// configuration message.
		feature.configChanged(new byte[] { (byte) 0x80, 0, 0x03, 0, (byte) 200, 0x06, (byte) 0xa4, 0, 100, 0x03,
				(byte) 0x84 });
		System.out.println("-- card reports format 3 (1080i 50 Hz) on feed 0");
		feature.formatChanged(0, 3);
		System.out.println("-- card sends a thumbnail of feed 0");
		feature.setThumbnail(0, thumbnail());
		System.out.println("-- card sends two signature packets of feed 0 (video 20 bytes, audio 1 4 bytes)");
		for (int seq = 7; seq <= 8; seq++) {
			// 34 bytes: a 4-byte prefix whose last byte is the sequence number, then a 3-byte
			// header ending in 20 and 20 payload bytes, then a 3-byte header ending in 4 and 4
			// payload bytes.
			byte[] packet = new byte[4 + 3 + 20 + 3 + 4];
			packet[3] = (byte) seq;
			packet[4] = (byte) 0x80;
			packet[6] = 20;
			packet[27] = 0;
			packet[29] = 4;
			// Payload bytes get seq * 31 + i cut to a byte, so the two packets differ (seq 7, i 7
			// gives 224, stored as -32); bytes 27 to 29 are skipped to keep the second header as
			// set.
			for (int i = 7; i < packet.length; i++)
				if (i < 27 || i > 29)
					packet[i] = (byte) (seq * 31 + i);
			feature.processSignature(packet);
			card.printDescriptor();
		}
		// Each query goes to the feature's getParameter with a SignatureCommand; only feed 0 was
		// sent packets.
		for (int feed = 0; feed < 3; feed++)
			System.out.println("signature handler: feed " + feed + " \"" + card.ask(Type.LABEL, feed) + "\", format "
					+ card.ask(Type.FORMAT, feed) + ", lost packets " + card.ask(Type.LOST_PACKETS, feed));

		System.out.println("-- card panel");
		FingerprintPanel panel = new FingerprintPanel(1, 3, card, true);
		System.out.println("-- a client asks for the default window of feed 1");
		// Sent the way the panel sends requests: through the proxy, which lands in setParameter
		// and then the feature.
		card.sendMessageToService("dResetLipsyncWindow", "SET", 1);

		// Without a display the example ends after its console output.
		if (GraphicsEnvironment.isHeadless())
			return;
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Fingerprint");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// The panel's component is shown in a frame that is built on the event dispatch
			// thread.
			frame.add((Component) panel.getPanel());
			frame.setSize(560, 640);
			frame.setVisible(true);
		});
	}

	/** A small picture, sent as PNG bytes the way the card's thumbnails arrive. */
	private static byte[] thumbnail() throws IOException {
		BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color[] bars = { Color.white, Color.yellow, Color.cyan, Color.green, Color.magenta, Color.red, Color.blue };
		for (int i = 0; i < bars.length; i++) {
			g.setColor(bars[i]);
			// Seven bars 160 / 7 = 22 pixels wide start at i * 160 / 7; the extra pixel closes
			// rounding gaps, so the last bar starts at 137 and reaches 160.
			g.fillRect(i * 160 / bars.length, 0, 160 / bars.length + 1, 90);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encoded as PNG bytes, the form getThumbnail decodes with ImageIO.
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private Object ask(Type type, int feed) {
		// Asks the feature directly, not the params map, with a SignatureCommand for the given
		// type and feed.
		return feature.getParameter(new SignatureCommand(type, feed, 0));
	}

	private void printDescriptor() {
		// The descriptor of feed 0 holds arrays read with one index: data[i] goes with
		// channels[i].
		Descriptor d = (Descriptor) ask(Type.DESCRIPTOR, 0);
		if (firstTimestamp == 0)
			firstTimestamp = d.timestamp;
		StringBuilder s = new StringBuilder("signature handler: feed 0 seq " + d.sequenceNumber + " at +"
				+ (d.timestamp - firstTimestamp) + " ms:");
		for (int i = 0; i < d.channels.length; i++)
			s.append(" channel ").append(d.channels[i]).append(' ').append(d.data[i].length).append(" bytes");
		System.out.println(s);
	}

	// The card service's side

	public void sendMessageToCard(String type, boolean sleep, byte[] msg) {
		System.out.println("to card: " + type + " " + Arrays.toString(msg));
		// The card takes a new configuration and reports it back: flags, audio and zone bytes.
		if (msg.length == 13)
			feature.configChanged(Arrays.copyOfRange(msg, 2, 13));
	}

	public Map<?, byte[]> getOpcodes() {
		return opcodes;
	}

	public boolean isServiceInitialized() {
		return true;
	}

	public void sendToClients(String key, MTParameter param) {
		// The value is stored before the proxy is told, so a processor reading the key back gets
		// the new value.
		System.out.println("to clients: " + key + " = " + param.getValue());
		params.put(key, param);
		proxy.parametersChanged(Collections.singleton(key));
	}

	public Object getParameter(Object key) {
		Object p = params.get(key);
		// Local values win; a key missing from params goes to the feature.
		return p != null ? p : feature.getParameter(key);
	}

	public Object setParameter(Object key, String type, Object value) {
		// The feature's boolean is boxed so callers through the proxy can test it against
		// Boolean.TRUE.
		return Boolean.valueOf(feature.setParameter(key, type, value));
	}

	// The card panel's side

	public void registerComponent(ProxyProcessor pp) {
		proxy.register(pp);
		// A processor gets its info value and then its current value at once, so it shows state
		// sent before it registered.
		pp.updateInfoValue();
		pp.updateValue();
	}

	public boolean sendMessageToService(String key, String op, Object val) {
		try {
			// Only a Boolean.TRUE answer counts as accepted; any other answer, or a
			// RemoteException, gives false.
			return Boolean.TRUE.equals(proxy.setParameter(key, op, val));
		} catch (RemoteException e) {
			return false;
		}
	}

	public Image getThumbnail(int feed) {
		try {
			// Keys count feeds from 1, so feed 0 reads GET_THUMBNAIL1; anything other than a byte
			// array, bytes no ImageIO reader accepts, or an IOException give null.
			Object png = proxy.getParameter("GET_THUMBNAIL" + (feed + 1));
			return png instanceof byte[] ? ImageIO.read(new ByteArrayInputStream((byte[]) png)) : null;
		} catch (IOException e) {
			return null;
		}
	}

	public int getThumbnailSizeID(int feed) {
		return 0;
	}

	public VideoFormat getVideoFormat(int feed) {
		return null;
	}
}
