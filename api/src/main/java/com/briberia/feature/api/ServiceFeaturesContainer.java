package com.briberia.feature.api;

import com.briberia.icontrol.service.MTParameter;

import java.util.Map;

/**
 * Offers the necessary services for the features to parse themselves correctly,
 * as well as offers some abstraction so the features don't need to know that
 * much of the client's protocol/language interpretation
 */
public interface ServiceFeaturesContainer {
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
	 * Get the opcodes map. This map is one for each ServiceFeaturesContainer.
	 * @return the initialized opcodes
	 */
	public Map<?, byte[]> getOpcodes();
	
	/**
	 * Check if we're initialized. Services SHOULD NOT be initialized while this
	 * is false.
	 */
	boolean isServiceInitialized();
	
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
