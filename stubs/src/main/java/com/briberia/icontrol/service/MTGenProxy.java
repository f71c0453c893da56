// Stand-in for the platform's MTGenProxy: the client's handle on one service, which keeps the
// proxy processors of the client's beans and tells them when the service reports changed keys.
package com.briberia.icontrol.service;

import com.briberia.icontrol.beans.ProxyProcessor;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MTGenProxy implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MTGenProxy.class);

	private static final String INFO = "_INFO";

	protected MTGenericService_RI backend;
	protected Map<Object, Object> nameList;
	private final List<ProxyProcessor> processors = new ArrayList<ProxyProcessor>();

	public MTGenProxy(MTGenericService_RI backend, Map<Object, Object> nameList) {
		this.backend = backend;
		this.nameList = nameList;
	}

	public Object getParameter(Object key) throws RemoteException {
		return backend.getParameter(key);
	}

	/** The value under key, taken out of its MTParameter; null when there is none or the service fails. */
	public Object getValue(Object key) {
		try {
			Object p = getParameter(key);
			return p instanceof MTParameter ? ((MTParameter) p).getValue() : p;
		} catch (RemoteException e) {
			log.error("[getValue] " + key, e);
			return null;
		}
	}

	public Object setParameter(Object key, String type, Object value) throws RemoteException {
		return backend.setParameter(key, type, value);
	}

	public synchronized void register(ProxyProcessor pp) {
		if (!processors.contains(pp))
			processors.add(pp);
		pp.setProxy(this);
	}

	public synchronized void unregister(ProxyProcessor pp) {
		processors.remove(pp);
	}

	/** The service changed these keys: each processor bound to one of them (or its _INFO key) updates. */
	public void parametersChanged(Collection<?> keys) {
		List<ProxyProcessor> copy;
		synchronized (this) {
			copy = new ArrayList<ProxyProcessor>(processors);
		}
		for (Object key : keys) {
			for (ProxyProcessor pp : copy) {
				if (key.equals(pp.getParamID())) {
					pp.updateValue();
				} else if (key.equals(pp.getParamID() + INFO)) {
					pp.updateInfoValue();
				}
			}
		}
	}
}
