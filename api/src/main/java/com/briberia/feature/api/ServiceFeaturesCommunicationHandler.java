package com.briberia.feature.api;

import com.briberia.icontrol.service.MTParameter;

/**
 * Offer a method that hooks the feature with the communications facilities
 * of the initializer. Use a class implementing this to route messages to
 * the card and clients from the features.
 */
public interface ServiceFeaturesCommunicationHandler {
	/**
	 * Sends messages to the card. Will sleep a bit after sending if requested.
	 * 
	 * @param type
	 *            the type of the message. It is put naked in the send
	 *            buffer.
	 * @param sleep
	 *            if true the thread will sleep for a while to give the card
	 *            enough time to process all messages. USE IT WITH CAUTION.
	 * @param params
	 *            the parameters of the message. It is put naked in the send
	 *            buffer.
	 */
	public void sendMessageToCard(String type, boolean sleep, byte[] params);
	
	/**
	 * Send an already built parameter to the clients and the registered
	 * external systems.
	 * 
	 * @param statePath
	 *            the full state path to identify the state when sending
	 * @param param
	 *            the parameter to send
	 */
	public void sendToClients(String statePath, MTParameter param);
}
