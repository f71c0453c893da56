/*
 * Checks the card panel end to end through the test Card, which stands for both the card service
 * and the panel container. Values the feature sends to clients pass through one MTGenProxy into
 * the panel's widgets. Slider moves go back through the same proxy into the feature and out as
 * card messages. The parser lambda turns each value into a single byte, so the card log shows what
 * each move carried.
 */
package com.briberia.feature.videolinedelayer.ui;

import static org.junit.Assert.*;

import com.briberia.densite.ui.widgets.Dashboard;
import com.briberia.densite.ui.widgets.DashboardStatusItem;
import com.briberia.densite.ui.widgets.DashboardStatusItem.DashboardItemState;
import com.briberia.feature.api.ServiceFeaturesCommunicationHandler;
import com.briberia.feature.api.ui.PanelFeaturesContainer;
import com.briberia.feature.videolinedelayer.VideoLineDelayerFeature;
import com.briberia.icontrol.beans.MTSlider;
import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.service.MTGenProxy;
import com.briberia.icontrol.service.MTGenericService_RI;
import com.briberia.icontrol.service.MTParameter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JLabel;

import org.junit.Test;

public class VideoLineDelayerPanelTest {
	/** The card service and the card panel, joined through one MTGenProxy. */
	static class Card implements ServiceFeaturesCommunicationHandler, MTGenericService_RI, PanelFeaturesContainer {
		final Map<Object, Object> params = new HashMap<Object, Object>();
		/**
		 * Each entry is the message type and the payload's first byte; for example 900 becomes
		 * (byte) 900 = -124.
		 */
		final List<String> toCard = new ArrayList<String>();
		final MTGenProxy proxy = new MTGenProxy(this, new HashMap<Object, Object>());
		VideoLineDelayerFeature feature;

		public void sendMessageToCard(String type, boolean sleep, byte[] msg) {
			toCard.add(type + "=" + msg[0]);
		}

		public void sendToClients(String key, MTParameter param) {
			params.put(key, param);
			// Stores the parameter before notifying, so the proxy's read-back through getParameter
			// already sees the new value.
			proxy.parametersChanged(Collections.singleton(key));
		}

		public Object getParameter(Object key) {
			return params.get(key);
		}

		public Object setParameter(Object key, String type, Object value) {
			// Routes panel writes into the feature, whose setParameter decides acceptance; feature
			// must be set before any panel write arrives.
			return feature.setParameter(key, type, value);
		}

		public void registerComponent(ProxyProcessor pp) {
			proxy.register(pp);
			// Pushes the current info and value at once, so a component shows state that was sent
			// before it registered.
			pp.updateInfoValue();
			pp.updateValue();
		}

		public boolean sendMessageToService(String key, String op, Object val) {
			try {
				// Only a Boolean.TRUE answer counts as sent; a RemoteException reads as refused.
				return Boolean.TRUE.equals(proxy.setParameter(key, op, val));
			} catch (RemoteException e) {
				return false;
			}
		}
	}

	@Test
	public void panelShowsFeatureValuesAndSendsSliderMoves() {
		// Fixes the decimal format of the texts compared below.
		Locale.setDefault(Locale.US);
		Card card = new Card();
		card.feature = new VideoLineDelayerFeature(1, card, (id, val) -> new byte[] { ((Integer) val).byteValue() },
				"AMX-3981", "S1");
		card.feature.initialize();
		VideoLineDelayerUIFeature uiFeature = new VideoLineDelayerUIFeature(card);
		VideoLineDelayerPanel panel = (VideoLineDelayerPanel) uiFeature.getMainComponent();
		JLabel label = (JLabel) panel.getComponent(0);
		List<Object> beans = panel.getComponentsList();
		assertEquals(2, beans.size());
		MTSlider window = (MTSlider) beans.get(0);
		MTSlider offset = (MTSlider) beans.get(1);
		assertEquals("VLD_INPUT_WINDOW", window.getParamID());
		assertEquals("VLD_OUTPUT_OFFSET", offset.getParamID());

		assertEquals("Total Delay:  1 line   0 µs", label.getText());
		assertEquals(0, window.getValue());
		// The window slider's value is one less than the line count its text shows: 0 reads as 1
		// lines, and 2 reads as 3 lines.
		assertEquals("1 lines", window.getText());
		assertEquals(878, offset.getValue());
		// 878 is the offset centre and so shows 0 µs; 878 + 270 shows 10 µs.
		assertEquals("0 µs", offset.getText());

		card.feature.processInputVideoSettings(3, 270);
		assertEquals("Total Delay:  3 lines  10 µs", label.getText());
		assertEquals(2, window.getValue());
		assertEquals("3 lines", window.getText());
		assertEquals(878 + 270, offset.getValue());
		assertEquals("10 µs", offset.getText());

		// Both moves reach the card in order, each carrying its value cut to one byte.
		window.setValue(4);
		offset.setValue(900);
		assertEquals(List.of("VLD_INPUT_WINDOW=4", "VLD_OUTPUT_OFFSET=" + (byte) 900), card.toCard);

		Dashboard dashboard = new Dashboard();
		uiFeature.getUI().registerDashboardItems(dashboard);
		assertEquals(1, dashboard.getDashboardItems().size());
		DashboardStatusItem item = dashboard.getDashboardItems().get(0);
		assertEquals("VLD_INPUT_WINDOW_STATUS", item.getParamID());
		assertEquals("VLD_INPUT_WINDOW_STATUS_INFO", item.getInfoParamID());
		// The item's metadata must cover every DashboardItemState, each with an image, as the loop
		// below checks.
		assertEquals(4, item.getMetaData().size());
		List<DashboardItemState> states = new ArrayList<DashboardItemState>();
		for (DashboardStatusItem.DashboardItemStateMetaData md : item.getMetaData()) {
			states.add(md.getState());
			assertNotNull(md.getImage());
		}
		assertTrue(states.containsAll(List.of(DashboardItemState.values())));
	}
}
