package com.briberia.feature.videolinedelayer;

/**
 * Helper interface used by the feature. It is used by the feature that 
 * computes the message for a given Param ID and value.
 */
public interface MessageParser
{
	/**
	 * paramID is the name of a Params constant. The returned bytes are sent to the card as they
	 * are.
	 */
	byte[] getOutboundMessage( String paramID, Object val );
}
