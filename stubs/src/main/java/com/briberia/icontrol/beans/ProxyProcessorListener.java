// Stand-in for the platform's ProxyProcessorListener: told by a GenericProxyProcessor of new values.
package com.briberia.icontrol.beans;

public interface ProxyProcessorListener {
	public void newVal(String paramID, Object val);

	public void newInfo(String paramID, Object val);
}
