/*
 * Builds the loudness Swing panels into an MTGenericPanel owner and binds them to a FakeHost whose
 * LoudnessControlFeature was fed card frames in setUp. The tests check that beans show the decoded
 * values and that clicks and selections produce the expected writes in host.toCard. They also
 * check that tabs, keypads and labels follow later card frames and host values, and that the
 * monitoring and logger panels render or clear what the host sends. Beans are found by scanning
 * the owner's component list or the Swing tree, so component order decides which entry an index
 * picks.
 */
package com.briberia.feature.loudnesslogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briberia.feature.api.ui.PanelFeaturesContainer;
import com.briberia.feature.loudnesslogger.design.KSoloDesign;
import com.briberia.feature.loudnesslogger.ui.LoudnessControlPanel;
import com.briberia.feature.loudnesslogger.ui.LoudnessLoggerPanel;
import com.briberia.feature.loudnesslogger.ui.LoudnessMonitorChart;
import com.briberia.feature.loudnesslogger.ui.LoudnessMonitorMeter;
import com.briberia.feature.loudnesslogger.ui.LoudnessMonitoringPanel;
import com.briberia.feature.loudnesslogger.ui.LoudnessProgramSelect;
import com.briberia.feature.loudnesslogger.ui.LoudnessSimpleControlPanel;
import com.briberia.icontrol.beans.MTButton;
import com.briberia.icontrol.beans.MTButtonChoice;
import com.briberia.icontrol.beans.MTCheckBox;
import com.briberia.icontrol.beans.MTComboBox;
import com.briberia.icontrol.beans.MTLabel;
import com.briberia.icontrol.beans.MTOneImageStatus;
import com.briberia.icontrol.beans.MTPanel;
import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.service.MTParameter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.Before;
import org.junit.Test;

public class LoudnessPanelsTest {
	private FakeHost host = new FakeHost();
	private Owner owner = new Owner();

	/** The client panel that the loudness panels are built into. */
	private static class Owner extends MTGenericPanel {
		protected void initComponents() {
		}
	}

	@Before
	public void setUp() {
		LoudnessControlFeature feature = new LoudnessControlFeature(host, 4);
		host.control = feature;
		feature.initInfo(host.params);
		feature.initFeature();
		// programs 1 and 2 on, monitoring on; program 1 manual 3/2, program 2 on path 1's probe (keys 1-4)
		host.card(1, 0xB9, 0x53, 0x35);
		// Program index 0: manual, coding mode 10, channel bytes 5 to 10, so its Left channel
		// reads 5 (CH6).
		host.card(2, 0, 10 << 2, 0, 5, 6, 7, 8, 9, 10);
		// Program index 1: operation mode 1 in the low bits of the second byte, with coding bits
		// 0.
		host.card(2, 1, 1, 3, 0, 1, 2, 3, 4, 5);
		host.card(5, 0x04);
		host.card(4, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		host.card(3, 0);
		host.sendToClients("dLoudLogLoggingActivity", new MTParameter(1));
		host.sendToClients("dLoudLogLoggersCount", new MTParameter(2));
	}

	/**
	 * Returns the first bean of the given type bound to the key, and fails with the key's name
	 * when none is registered.
	 */
	private <T extends MTPanel> T bean(Class<T> type, String key) {
		for (Object o : owner.getComponentsList()) {
			if (type.isInstance(o) && key.equals(((MTPanel) o).getParamID()))
				return type.cast(o);
		}
		throw new AssertionError("no " + type.getSimpleName() + " bound to " + key);
	}

	/**
	 * Searches depth first, each parent before its children, so list indexes follow the order of
	 * the component tree.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	private static List<String> texts(Container c) {
		List<String> texts = new ArrayList<String>();
		for (JLabel l : find(c, JLabel.class))
			texts.add(l.getText());
		return texts;
	}

	/**
	 * Reads tabs 1 to 4, the program tabs; tab 0 and any later tabs are left out.
	 */
	private static List<Boolean> programTabs(JTabbedPane tabs) {
		List<Boolean> enabled = new ArrayList<Boolean>();
		for (int i = 1; i <= 4; i++)
			enabled.add(tabs.isEnabledAt(i));
		return enabled;
	}

	private String lastWrite() {
		return host.toCard.get(host.toCard.size() - 1);
	}

	@Test
	public void controlPanelBeansShowAndSet() {
		LoudnessControlPanel panel = new LoudnessControlPanel(owner, 4);
		// The proxy is set after the panel is built and before any bean is read.
		owner.setProxy(host.proxy);
		JTabbedPane tabs = find(panel, JTabbedPane.class).get(0);
		assertEquals(6, tabs.getTabCount());
		assertEquals("Logging", tabs.getTitleAt(5));
		// Programs 1 and 2 are on from 0x35, so only their tabs are enabled.
		assertEquals(Arrays.asList(true, true, false, false), programTabs(tabs));

		MTComboBox mode = bean(MTComboBox.class, "GlobalConfigMeterMode");
		assertEquals(1, mode.getSelectedIndex());
		// The preset meter mode locks the target, so the target combo's second inner component is
		// disabled.
		assertFalse(find(bean(MTComboBox.class, "GlobalConfigTarget"), JComponent.class).get(1).isEnabled());
		mode.setSelectedIndex(5);
		// Choosing Custom writes the card's 0xB9 with 5 in its low three bits: 0xBD, which is -67
		// as a byte.
		assertEquals("5898 [23, 10, -67, 83, 53] GlobalConfigMeterMode", lastWrite());

		// a program check box: the card is told, and the program's tab follows
		bean(MTCheckBox.class, "GlobalConfigProgramControl2").doClick();
		// 0x35 with bit 6 added is 0x75 = 117; the tab enables at once, before the card answers.
		assertEquals("5898 [23, 10, -71, 83, 117] GlobalConfigProgramControl2", lastWrite());
		assertEquals(Arrays.asList(true, true, true, false), programTabs(tabs));
		// The card's own frame 0x55 then decides: bit 5 is clear, so program 2 is off, and bit 6
		// keeps program 3 on.
		host.card(1, 0xB9, 0x53, 0x55);
		assertEquals(Arrays.asList(true, false, true, false), programTabs(tabs));

		// program 2's keypad: keys 1-4, key 4 selected; a key sends its number
		List<JToggleButton> keys = find(bean(LoudnessProgramSelect.class, "GlobalConfigProgramSelectButton1"),
				JToggleButton.class);
		// Keys 1 to 4 exist and key 4 is pressed; program 1's keypad (index 0, manual) is
		// disabled.
		assertTrue(keys.get(3).isEnabled() && keys.get(3).isSelected());
		assertFalse(keys.get(4).isEnabled());
		assertFalse(find(bean(LoudnessProgramSelect.class, "GlobalConfigProgramSelectButton0"), JToggleButton.class)
				.get(0).isEnabled());
		keys.get(2).doClick();
		// Key 3 goes out as 2 in the program index 1 frame, with operation-mode byte 1 kept from
		// the card.
		assertEquals("5901 [23, 13, 1, 1, 2, 0, 1, 2, 3, 4, 5] GlobalConfigProgramSelectButton1", lastWrite());
		// program 2 goes manual: its keypad is off and no key stays pressed
		host.card(2, 1, 0, 3, 0, 1, 2, 3, 4, 5);
		// Operation mode byte 0 turns the keypad off and releases any pressed key.
		assertFalse(keys.get(2).isSelected() || keys.get(3).isSelected() || keys.get(3).isEnabled());

		// program 1's Left channel: CH6 shown, CH8 picked
		MTComboBox left = bean(MTComboBox.class, "PGMLeftInputChannel0");
		// Combo index 5 is CH6, the channel value 5 sent in setUp.
		assertEquals(5, left.getSelectedIndex());
		left.setSelectedIndex(7);
		// Index 7 replaces the 5 in the channel slot after the 0; the other bytes stay as the card
		// sent them.
		assertEquals("5901 [23, 13, 0, 40, 0, 7, 6, 7, 8, 9, 10] PGMLeftInputChannel0", lastWrite());

		MTButtonChoice running = bean(MTButtonChoice.class, "GlobalConfigRunningButton");
		assertEquals("Running", running.getText());
		running.doClick();
		// Clicking Running sends 2; the card's paused frame 0x02 then relabels the button.
		assertEquals("327 [1, 71, 2] GlobalConfigRunningButton", lastWrite());
		host.card(3, 0x02);
		assertEquals("Paused", running.getText());
		bean(MTButton.class, "GlobalConfigResetButton").doClick();
		// A click on the reset button sends 3.
		assertEquals("327 [1, 71, 3] GlobalConfigResetButton", lastWrite());

		assertEquals("Logging Activity: ON", bean(MTOneImageStatus.class, "dLoudLogLoggingActivity").getText());
		assertEquals("2", bean(MTLabel.class, "dLoudLogLoggersCount").getText());
		panel.cleanUp();
	}

	@Test
	public void simpleControlPanelTabsFollowCodingMode() {
		// The input-channel status params are placed in host.params before the simple panel is
		// built.
		host.control.initInputChannelsStatusParams(host.params);
		LoudnessSimpleControlPanel panel = new LoudnessSimpleControlPanel(owner, 4);
		owner.setProxy(host.proxy);
		JTabbedPane tabs = find(panel, JTabbedPane.class).get(0);
		assertEquals(5, tabs.getTabCount());
		// Here the tabs follow the coding mode: program 1 has 10 and program 2 has 0 (frame byte
		// 1). So only tab 1 is enabled, although both programs are on.
		assertEquals(Arrays.asList(true, false, false, false), programTabs(tabs));
		host.card(2, 2, 8 << 2, 0, 0, 1, 2, 3, 4, 5);
		// Coding mode 8 for program 3 enables tab 3.
		assertEquals(Arrays.asList(true, false, true, false), programTabs(tabs));
		tabs.setSelectedIndex(3);
		host.card(2, 2, 0, 0, 0, 1, 2, 3, 4, 5);
		assertFalse(tabs.isEnabledAt(3));
		// When the selected tab becomes disabled, the selection falls back to tab 0.
		assertEquals(0, tabs.getSelectedIndex());

		// The simple panel shows the raw channel value 5 as text instead of a combo.
		assertEquals("5", bean(MTLabel.class, "PGMLeftInputChannel0").getText());
		MTCheckBox monitoring = bean(MTCheckBox.class, "GlobalConfigEnableLoudnessMonitoring");
		// The monitoring switch shows its state, but its inner component is disabled.
		assertTrue(monitoring.isSelected() && !find(monitoring, JComponent.class).get(0).isEnabled());
		bean(MTCheckBox.class, "GlobalConfigSegmentMarker2").doClick();
		// Marker 2 was on in 0x35; the click clears bit 2, giving 0x35 - 0x04 = 0x31 = 49.
		assertEquals("5898 [23, 10, -71, 83, 49] GlobalConfigSegmentMarker2", lastWrite());
		assertEquals("Logging Activity: ON", bean(MTOneImageStatus.class, "dLoudLogLoggingActivity").getText());
		host.sendToClients("dLoudLogLoggingActivity", new MTParameter(0));
		assertEquals("Logging Activity: OFF", bean(MTOneImageStatus.class, "dLoudLogLoggingActivity").getText());
		assertEquals("2", bean(MTLabel.class, "dLoudLogLoggersCount").getText());
		panel.cleanUp();
	}

	/**
	 * Paints at a fixed 100 × 120 into an RGB image and returns the pixels row by row, so pixel
	 * (x, y) sits at y * 100 + x.
	 */
	private static int[] snapshot(JComponent c) {
		c.setSize(100, 120);
		BufferedImage image = new BufferedImage(100, 120, BufferedImage.TYPE_INT_RGB);
		c.paint(image.getGraphics());
		return image.getRGB(0, 0, 100, 120, null, 0, 100);
	}

	@Test
	public void monitoringPanelShowsProgramRecords() {
		LoudnessMonitoringPanel panel = new LoudnessMonitoringPanel(owner, 0);
		owner.setProxy(host.proxy);
		LoudnessMonitorMeter meter = find(panel, LoudnessMonitorMeter.class).get(0);
		LoudnessMonitorChart chart = find(panel, LoudnessMonitorChart.class).get(0);
		// monitoring off before the first paint: nothing to reset yet
		chart.reset();
		int[] emptyMeter = snapshot(meter);
		int[] emptyChart = snapshot(chart);

		// A record holds six floats. The labels show entries 2, 3 and 1 (short-term, true-peak
		// maximum and momentary maximum in LoudnessMonitoringTest), with one decimal in the
		// default locale.
		host.sendToClients("dLoudnessMonitoringPGM2", new MTParameter(new Float[] { -30f, -30f, -30f, 1f, 0f, 1f }, 10));
		host.sendToClients("dLoudnessMonitoringPGM1", new MTParameter(new Float[] { -20f, -18f, -21.3f, 3.5f, 0f, 1f }, 10));
		assertTrue(texts(panel).containsAll(Arrays.asList(String.format("%.1f LUFS", -21.3f), String.format("%.1f dBFS", 3.5f),
				String.format("%.1f LUFS", -18f))));
		// Both components paint differently once values arrive.
		assertFalse(Arrays.equals(emptyMeter, snapshot(meter)));
		assertFalse(Arrays.equals(emptyChart, snapshot(chart)));

		// monitoring off: values cleared, records ignored
		host.sendToClients("GlobalConfigEnableLoudnessMonitoring", new MTParameter(0));
		host.sendToClients("dLoudnessMonitoringPGM1", new MTParameter(new Float[] { -20f, -18f, -21.3f, 3.5f, 0f, 0f }, 10));
		List<String> texts = texts(panel);
		// The value labels at positions 1, 3 and 5 read N/A.
		assertEquals(Arrays.asList("N/A", "N/A", "N/A"), Arrays.asList(texts.get(1), texts.get(3), texts.get(5)));
		// Meter and chart paint exactly as they did before any record, so a record that arrives
		// while monitoring is off is dropped.
		assertArrayEquals(emptyMeter, snapshot(meter));
		assertArrayEquals(emptyChart, snapshot(chart));

		// a tri-zone meter, full: its own high colour on top, its own low colour at the bottom
		LoudnessMonitorMeter triZone = new LoudnessMonitorMeter(LoudnessMonitorMeter.LoudnessMeterDisplayMode.TRI_ZONE);
		triZone.setColors(Color.BLUE, Color.CYAN, Color.MAGENTA);
		triZone.setValue(-14);
		int[] pixels = snapshot(triZone);
		// Pixel (10, 10) is near the top and (10, 100) near the bottom of the 120-pixel height.
		assertEquals(Arrays.asList(Color.MAGENTA.getRGB(), Color.BLUE.getRGB()),
				Arrays.asList(pixels[10 * 100 + 10], pixels[100 * 100 + 10]));
	}

	@Test
	public void loggerPanelShowsSession() {
		// Routes bean registration to the host proxy and every message to host.setParameter,
		// always reporting success.
		PanelFeaturesContainer container = new PanelFeaturesContainer() {
			public void registerComponent(ProxyProcessor pp) {
				host.proxy.register(pp);
			}

			public boolean sendMessageToService(String key, String op, Object val) {
				host.setParameter(key, op, val);
				return true;
			}
		};
		LoudnessLoggerPanel panel = new LoudnessLoggerPanel(1, container);
		KSoloDesign ui = (KSoloDesign) panel.getPanel();
		Map<Integer, String> channels = new LinkedHashMap<Integer, String>();
		channels.put(1, "Loudness 1");
		channels.put(2, "Loudness 2");
		host.sendToClients("dLoudLogSource", new MTParameter("card slot 3"));
		host.sendToClients("dLoudLogNewChannel", new MTParameter(channels, -1));
		host.sendToClients("dLoudLogLoggersCount", new MTParameter(2));
		List<JTextField> fields = find(ui, JTextField.class);
		// status, source, loggers count, then one field a channel
		assertEquals(5, fields.size());
		// With two loggers the status reads ACTIVE, and the first channel field shows its name.
		assertEquals(Arrays.asList("ACTIVE", "card slot 3", "2", "Loudness 1"), Arrays.asList(fields.get(0).getText(),
				fields.get(1).getText(), fields.get(2).getText(), fields.get(3).getText()));
		// Each channel gets an AudioN label from its number.
		assertTrue(texts(ui).containsAll(Arrays.asList("Audio1", "Audio2")));
		assertTrue(fields.get(3).isEnabled());

		host.sendToClients("dLoudLogLoggersCount", new MTParameter(0));
		// With no logger left the status reads INACTIVE and the channel fields are disabled.
		assertEquals("INACTIVE", fields.get(0).getText());
		assertFalse(fields.get(3).isEnabled());
		// Only version 1 is accepted; version 2 throws IllegalArgumentException.
		try {
			new LoudnessLoggerPanel(2, container);
			throw new AssertionError("version 2 accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
