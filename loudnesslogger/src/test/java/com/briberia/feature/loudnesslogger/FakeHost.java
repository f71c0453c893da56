/*
 * Stands in for the card service and for what clients see. Card writes from both interfaces are
 * recorded as strings in toCard, client values go into params, and each put into params marks its
 * key so that flush hands the batch to an MTGenProxy built over this object. card feeds a message
 * to the control feature and then flushes; setParameter records client SETs and forwards them once
 * control is assigned. The ServiceInfoProvider methods return fixed metadata and a mutable source
 * map, and count register calls.
 */
package com.briberia.feature.loudnesslogger;

import com.briberia.feature.api.ServiceFeaturesCommunicationHandler;
import com.briberia.feature.loudnesslogger.interfaces.LoudnessControlFeatureClassOwner;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTGenProxy;
import com.briberia.icontrol.service.MTGenericService_RI;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.subscription.data.DeviceMetadata;
import com.briberia.module.api.GenericParamInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the card service around the loudness features (card writes, client values, sources) and the
 * service as the clients' proxy sees it.
 */
public class FakeHost implements ServiceFeaturesCommunicationHandler, LoudnessControlFeatureClassOwner,
		MTGenericService_RI, LoudnessLoggerFeature.ServiceInfoProvider {

	static {
		// the logger adapter is an RMI object: exported on loopback only
		try {
			// Process-wide: RMISocketFactory.setSocketFactory throws IOException if a factory was
			// already set, and that is rethrown as IllegalStateException. Server sockets bind to
			// loopback with a backlog of 50.
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				public ServerSocket createServerSocket(int port) throws IOException {
					return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				}

				public Socket createSocket(String host, int port) throws IOException {
					return new Socket(host, port);
				}
			});
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What went to the card: "type [bytes]" or "opcode [bytes] key". */
	final List<String> toCard = new ArrayList<String>();
	/** Client values and infos; keys put since the last flush are told to the proxy. */
	final Map<Object, Object> params = new HashMap<Object, Object>() {
		public Object put(Object key, Object value) {
			// Every path that writes params marks its key, including feature writes into the map
			// that card passes.
			changed.add(key);
			return super.put(key, value);
		}
	};
	/**
	 * Keeps the order of first change, and a key put twice is told once.
	 */
	final Set<Object> changed = new LinkedHashSet<Object>();
	/** Widget activity asked through changeParameterI. */
	final Map<String, Boolean> active = new HashMap<String, Boolean>();
	final List<String> sets = new ArrayList<String>();
	final MTGenProxy proxy = new MTGenProxy(this, new HashMap<Object, Object>());
	final Map<Integer, String> sources = new LinkedHashMap<Integer, String>();
	LoudnessControlFeature control;
	int registered;

	/** A card message for the control feature; the changed values go to the clients. */
	boolean card(int type, int... data) {
		boolean b = control.processMessage(type, bytes(data), params);
		flush();
		return b;
	}

	void flush() {
		// Snapshot before clearing, so keys put while the proxy is being notified wait for the
		// next flush.
		List<Object> keys = new ArrayList<Object>(changed);
		changed.clear();
		proxy.parametersChanged(keys);
	}

	Object value(String key) {
		MTParameter p = (MTParameter) params.get(key);
		// null for an absent key; otherwise the MTParameter's value.
		return p == null ? null : p.getValue();
	}

	/**
	 * Each int is truncated to its low byte: 0x1F4 becomes 0xF4.
	 */
	static byte[] bytes(int... data) {
		byte[] b = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			b[i] = (byte) data[i];
		return b;
	}

	// ServiceFeaturesCommunicationHandler
	public void sendMessageToCard(String type, boolean sleep, byte[] msg) {
		toCard.add(type + " " + Arrays.toString(msg));
	}

	public void sendToClients(String statePath, MTParameter param) {
		params.put(statePath, param);
		flush();
	}

	// LoudnessControlFeatureClassOwner
	public void setCardCommand(GenericParamInterface source, int opcode, byte[] msg, String key, boolean isGet) {
		// isGet and source are not recorded.
		toCard.add(opcode + " " + Arrays.toString(msg) + " " + key);
	}

	public void changeParameterI(Map exMap, String key, boolean isActive, String name) {
		// Recorded even when the key is absent from exMap.
		active.put(key, isActive);
		MTParameter p = (MTParameter) exMap.get(key);
		if (p == null)
			return;
		if (p.getValue() instanceof MTChoiceInfo)
			((MTChoiceInfo) p.getValue()).isActive = isActive;
		// The entry is replaced, keeping its value, type and access, with the new activity flag; a
		// choice value also has its own flag set in place.
		exMap.put(key, new MTParameter(p.getValue(), p.getType(), isActive, p.getAccess()));
	}

	public Object setGenericParam(GenericParamInterface source, Object key, Object val, Map exMap) {
		// Returns the value exMap held before.
		return exMap.put(key, val);
	}

	public Object getGenericParam(GenericParamInterface source, Object key) {
		return params.get(key);
	}

	public Map getParameters() {
		return params;
	}

	public void notifyParameters(Map map) {
		// Each entry is put on its own so that it is marked, then a single flush tells them all.
		for (Object key : map.keySet())
			params.put(key, map.get(key));
		flush();
	}

	// MTGenericService_RI
	public Object getParameter(Object key) {
		return params.get(key);
	}

	public Object setParameter(Object key, String type, Object value) {
		sets.add(key + "=" + value);
		// Before control is assigned, a SET is only recorded.
		if (control != null)
			control.setParam(key, type, value);
		// Always null, whatever control does with the SET.
		return null;
	}

	// ServiceInfoProvider
	public DeviceMetadata getDeviceMetadata() {
		// A new DeviceMetadata on every call.
		DeviceMetadata m = new DeviceMetadata("card");
		m.setSourceId("slot3");
		return m;
	}

	public Map<Integer, String> getSources() {
		// The live map, so a test can add sources after construction.
		return sources;
	}

	public void register() {
		registered++;
	}
}
