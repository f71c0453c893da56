package com.briberia.feature.api.ui;

import com.briberia.icontrol.beans.ProxyProcessor;

/**
 * Offers the necessary services for the features to parse themselves correctly
 * 
 */
public interface PanelFeaturesContainer {
	/**
	 * Method needed for component registration. Subclasses should synchronize
	 * access to it
	 * 
	 * @param pp
	 *            the serializable bean to be registered with
	 */
	public void registerComponent(ProxyProcessor pp);
	
	/**
	 * Handles setting a parameter on the current service, which from this point
	 * of view is represented by the Two-Tier connection.
	 * 
	 * It returns whether the set was successful or not. If there is a problem with the connection
	 * (it was already closed) it returns false. Otherwise it should return true;
	 * 
	 * @param key
	 * 	the paramID to set
	 * @param op
	 *            the opcode to send with the message
	 * @param val
	 *            the value to set
	 * 
	 */
	public boolean sendMessageToService(String key, String op, Object val);
}
