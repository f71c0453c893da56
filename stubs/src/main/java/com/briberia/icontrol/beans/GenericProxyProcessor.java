// Stand-in for the platform's GenericProxyProcessor: a processor bound to one key that hands the
// unwrapped value (and info) to its listener.
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTGenProxy;
import com.briberia.icontrol.service.MTParameter;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class GenericProxyProcessor implements ProxyProcessor {
	private static final Logger log = Logger.getLogger(GenericProxyProcessor.class);

	private final String paramID;
	private final ProxyProcessorListener listener;
	private MTGenProxy proxy;

	public GenericProxyProcessor(String paramID, ProxyProcessorListener listener) {
		this.paramID = paramID;
		this.listener = listener;
	}

	public String getParamID() {
		return paramID;
	}

	public void setProxy(MTGenProxy proxy) {
		this.proxy = proxy;
	}

	public void updateValue() {
		Object val = read(paramID);
		if (val != null)
			listener.newVal(paramID, val);
	}

	public void updateInfoValue() {
		Object val = read(paramID + "_INFO");
		if (val != null)
			listener.newInfo(paramID, val);
	}

	private Object read(String key) {
		if (proxy == null)
			return null;
		try {
			Object p = proxy.getParameter(key);
			return p instanceof MTParameter ? ((MTParameter) p).getValue() : p;
		} catch (RemoteException e) {
			log.error("[read] " + key, e);
			return null;
		}
	}
}
