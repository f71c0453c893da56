/*
 * Tests FingerprintPanel's tabs and zone widgets against a card-panel stub that is also the
 * proxy's service. deliver stores a value and notifies the proxy so registered processors update,
 * while each widget edit is captured from sendMessageToService instead of reaching a service. The
 * find helpers walk the Swing tree to reach spinners, spin buttons, tabs and buttons by type or
 * text. The single test checks tab titles, the read-only output tab, zones shown in 0-based
 * coordinates, the SET strings that edits and buttons produce, and hiding, disabling and restoring
 * tabs.
 */
package com.briberia.feature.fingerprint.ui;

import static org.junit.Assert.*;

import com.briberia.densite.core.services.ui.MultiZoneDisplay;
import com.briberia.feature.fingerprint.common.VideoFormat;
import com.briberia.feature.fingerprint.common.ZoneInfo;
import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.beans.view.SpinButton;
import com.briberia.icontrol.service.MTGenProxy;
import com.briberia.icontrol.service.MTGenericService_RI;
import com.briberia.icontrol.service.MTParameter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

import org.junit.Test;

public class FingerprintPanelTest {
	/** The card panel: registers the feature's processors with a proxy on a map service, records what it sends. */
	static class CardPanel implements FingerprintPanel.FingerprintPanelContainer, MTGenericService_RI {
		final Map<Object, Object> params = new HashMap<Object, Object>();
		final MTGenProxy proxy = new MTGenProxy(this, null);
		/**
		 * Each entry holds key, operation and value in that order, as lastSent joins them.
		 */
		final List<Object[]> sent = new ArrayList<Object[]>();

		public void registerComponent(ProxyProcessor pp) {
			proxy.register(pp);
		}

		public boolean sendMessageToService(String key, String op, Object val) {
			sent.add(new Object[] { key, op, val });
			return true;
		}

		public Object getParameter(Object key) {
			return params.get(key);
		}

		public Object setParameter(Object key, String type, Object value) {
			return null;
		}

		public Image getThumbnail(int feed) {
			return null;
		}

		public int getThumbnailSizeID(int feed) {
			return 0;
		}

		public VideoFormat getVideoFormat(int feed) {
			// Only feed 1 has a format here: id 1, which VideoFormat maps to 720x576 interlaced at
			// 50 Hz.
			return feed == 1 ? new VideoFormat(1, 1) : null;
		}

		void deliver(String key, Object value) {
			params.put(key, new MTParameter(value, 1, true, 1));
			// Notifying the proxy makes every registered processor for that key re-read params.
			proxy.parametersChanged(Arrays.asList(key));
		}

		String lastSent() {
			Object[] s = sent.get(sent.size() - 1);
			return s[0] + " " + s[1] + " " + s[2];
		}
	}

	/**
	 * Depth-first, and a match is searched further, so components nested inside a match are found
	 * as well.
	 */
	static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				find((Container) child, type, found);
		}
		return found;
	}

	static SpinnerNumberModel spin(List<SpinButton> spins, int index) {
		// Takes the first JSpinner inside the indexed SpinButton; throws if none exists.
		return (SpinnerNumberModel) find(spins.get(index), JSpinner.class, new ArrayList<JSpinner>()).get(0).getModel();
	}

	static JButton button(Container tab, String text) {
		for (JButton b : find(tab, JButton.class, new ArrayList<JButton>()))
			if (text.equals(b.getText()))
				return b;
		// null when no button has exactly that text.
		return null;
	}

	@Test
	public void tabsFollowServiceAndSendZones() {
		CardPanel card = new CardPanel();
		FingerprintPanel panel = new FingerprintPanel(1, 3, card, true);
		Container ui = (Container) panel.getPanel();
		JTabbedPane tabs = find(ui, JTabbedPane.class, new ArrayList<JTabbedPane>()).get(0);
		assertEquals(3, tabs.getTabCount());
		assertEquals("Input 2", tabs.getTitleAt(1));
		assertEquals("PGM Output", tabs.getTitleAt(2));
		Container tab0 = (Container) tabs.getComponentAt(0);
		Container out = (Container) tabs.getComponentAt(2);
		assertEquals(1, find(tab0, MultiZoneDisplay.class, new ArrayList<MultiZoneDisplay>()).size());
		// start line, stop line, start pixel, stop pixel
		List<SpinButton> spins = find(tab0, SpinButton.class, new ArrayList<SpinButton>());
		assertEquals(4, spins.size());
		assertEquals(4, find(out, SpinButton.class, new ArrayList<SpinButton>()).size());
		// The output tab's zone spinners are disabled, and it has no Full Screen button.
		assertFalse(find(out, JSpinner.class, new ArrayList<JSpinner>()).get(0).isEnabled());
		assertNull(button(out, "Full Screen"));

		card.deliver("ZoneLipsync1", new ZoneInfo(100, 500, 10, 200));
		card.deliver("vFormatIn1", 3);
		card.deliver("dLipsyncFeedName2", "Studio B");
		assertEquals(9, spin(spins, 0).getValue());
		assertEquals(199, spin(spins, 1).getValue());
		assertEquals(100, spin(spins, 2).getValue());
		// lines and pixels are shown 0-based: line 1 is shown 0, line 1080 is shown 1079
		assertEquals(0, spin(spins, 1).getMinimum());
		// The ranges come from delivered format 3, 1920x1080.
		assertEquals(1079, spin(spins, 1).getMaximum());
		assertEquals(1919, spin(spins, 3).getMaximum());
		assertEquals("Studio B", tabs.getTitleAt(1));
		// Deliveries update the widgets without sending anything back.
		assertTrue(card.sent.isEmpty());

		spin(spins, 2).setValue(120);
		assertEquals("ZoneLipsync1 SET Start Pixel: 120, Stop Pixel: 500, Start Line: 10, Stop Line: 200", card.lastSent());
		spin(spins, 1).setValue(299);
		assertEquals("ZoneLipsync1 SET Start Pixel: 100, Stop Pixel: 500, Start Line: 10, Stop Line: 300", card.lastSent());
		button(tab0, "Full Screen").doClick(0);
		assertEquals("ZoneLipsync1 SET Start Pixel: 0, Stop Pixel: 1919, Start Line: 1, Stop Line: 1080", card.lastSent());
		button(tab0, "Default Window").doClick(0);
		// The reset is sent with the tab's feed index, 0.
		assertEquals("dResetLipsyncWindow SET 0", card.lastSent());

		// the second tab has no vFormatIn yet: Full Screen takes the card panel's format
		tabs.setSelectedIndex(1);
		button((Container) tabs.getComponentAt(1), "Full Screen").doClick(0);
		assertEquals("ZoneLipsync2 SET Start Pixel: 0, Stop Pixel: 719, Start Line: 1, Stop Line: 576", card.lastSent());

		panel.enableFeed(1, false);
		assertFalse(tabs.isEnabledAt(1));
		// Disabling the selected tab moves the selection to the output tab.
		assertEquals(2, tabs.getSelectedIndex());
		panel.showFeed(0, false);
		assertEquals(2, tabs.getTabCount());
		panel.showFeed(0, true);
		// A shown tab gets back the same component and its title.
		assertSame(tab0, tabs.getComponentAt(0));
		assertEquals("Input 1", tabs.getTitleAt(0));

		// feed 1 hidden after feed 0: each hides its own tab, a rename waits, both come back in order
		panel.showFeed(0, false);
		panel.showFeed(1, false);
		assertEquals(1, tabs.getTabCount());
		assertEquals("PGM Output", tabs.getTitleAt(0));
		card.deliver("dLipsyncFeedName1", "Studio A");
		panel.showFeed(1, true);
		panel.showFeed(0, true);
		// The rename delivered while the tab was hidden is applied when it returns, and tabs
		// return in feed order whatever the order of showFeed calls.
		assertEquals(Arrays.asList("Studio A", "Studio B", "PGM Output"),
				Arrays.asList(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)));
	}
}
