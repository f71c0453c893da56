// Stand-in for the platform's GenericProxyProcessor: a processor bound to one key that hands the
// unwrapped value (and info) to its listener.
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTGenProxy;

public class GenericProxyProcessor implements ProxyProcessor {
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
		return proxy == null ? null : proxy.getValue(key);
	}
}
