// Stand-in for the platform's MTGenericPanelInterface: what a client panel offers to the sub-panels it
// builds (its beans list, bean binding and its proxy).
package com.briberia.icontrol.panel;

import com.briberia.icontrol.beans.MTPanel;
import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.service.MTGenProxy;

import java.awt.Container;
import java.util.List;

public interface MTGenericPanelInterface {
	/** The panel's beans and proxy processors (live: what is added here is registered with the proxy). */
	public List<Object> getComponentsList();

	/** Binds bean to key (and an MTPanel also to key + "_INFO") and adds it to the components list. */
	public void bindItem(ProxyProcessor bean, String key);

	/**
	 * Creates a bean of beanType (5 slider, 7 combo, 10 label, 3 check box) bound to key and keyInfo,
	 * adds it to the components list and to container at the cells (row, col, height, width).
	 */
	public MTPanel insertItem(Container container, String key, String keyInfo, int row, int col, int height,
			int width, int beanType);

	/** The client's proxy on the service, or null before the panel gets it. */
	public MTGenProxy getProxy();
}
