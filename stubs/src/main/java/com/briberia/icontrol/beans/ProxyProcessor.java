// Stand-in for the platform's ProxyProcessor: what a client bean registers with its service's proxy.
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTGenProxy;

public interface ProxyProcessor {
	public String getParamID();

	public void setProxy(MTGenProxy proxy);

	/** Read the value of getParamID() from the proxy and show it. */
	public void updateValue();

	/** Read the info of getParamID() (its _INFO key) from the proxy and show it. */
	public void updateInfoValue();
}
