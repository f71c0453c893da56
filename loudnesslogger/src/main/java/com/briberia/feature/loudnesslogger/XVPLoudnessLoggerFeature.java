package com.briberia.feature.loudnesslogger;

import com.briberia.feature.api.ServiceFeaturesCommunicationHandler;
import com.briberia.icontrol.service.MTParameter;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * Loudness logger feature for XVP devices.
 * For each logger <IP:port> that is connected, a new LoggerHelper object is created.
 * 
 * - start a logger
 * - stop a logger
 */
public class XVPLoudnessLoggerFeature extends LoudnessLoggerFeature {

	private static final Logger log = Logger.getLogger(XVPLoudnessLoggerFeature.class);
	
	public <T> XVPLoudnessLoggerFeature(int version, 
            ServiceFeaturesCommunicationHandler comm, 
            LoudnessMessagesHandler<T> messageHandler, 
            String deviceDescription, 
            String serviceToken, 
            ServiceInfoProvider infoProvider) {
	   super(version, comm, messageHandler, deviceDescription, serviceToken, infoProvider);
	}//constructor
	
	
	
	/**
	 * @see com.briberia.feature.loudnesslogger.LoudnessLoggerFeature#startSession(InetAddress, int, String, String)
	 */
	@Override
   public boolean startSession(InetAddress loggerIp, int loggerPort, String loggerDataSource, String targetID) {
		log.info("[startSession] Starting session. Logger = " + loggerIp + ":" + loggerPort);      
		boolean success = false;
   
		try {
			assert deviceLogState != DeviceState.INVALID: "Cannot start session without knowing the device's state";
		
			// Only the first logger resets header state and restarts header collection. Later
			// loggers reuse the headers already built.
			if (getLoggersCount() == 0) {
				reconnectionNeeded = true;
				hasTimestamp = false;
				super.startingHeaders();
			} //if
		
			// if the logger is already present in the list, we stop it,
			// to start it properly again with the new parameters
			LoggerHelper newLogger = new LoggerHelper(loggerIp, loggerPort, serviceToken, loggerDataSource, targetID);
			String loggerKey = newLogger.getKey();
			// A logger with the same key is stopped first, so it restarts with the new parameters.
			if (loggers.containsKey(loggerKey))
				stopSession(newLogger.getIp(), newLogger.getPort(), newLogger.getSource(), false);
		
			addLogger(newLogger, loggerKey);
      
		// If headers are ready they go to the logger now. Otherwise the device is asked to start
		// or to send a timestamp, and the headers follow when that reply arrives.
		if (validateHeaders()) {
			assert headerBuffer.length() > 0: "Don't have headers yet";
			// send headers to the new logger
			boolean headersAccepted = newLogger.sendHeadersAndWait(headerBuffer.toString(), timestamp);
			if (!headersAccepted) {
				log.error("[startSession] Problem sending headers to " + newLogger);
				// The logger leaves again, the method returns false and the exception is stored in
				// lastError.
				stopSession(newLogger.getIp(), newLogger.getPort(), newLogger.getSource(), false);
				throw new IOException("Logger did not accept headers");
			} //if
			
			if (deviceLogState != DeviceState.START) {
				log.debug("[startSession] Headers OK, Request start of binary transmission to the device");
				device.requestStateChange(DeviceState.START);
			} //if
			
			// open a binary stream to the logger
         newLogger.openStream();
			
			// Binary data is forwarded only after the headers are accepted and the stream is open.
			sendBinaryToLogger = true;
		} else {
			if (deviceLogState != DeviceState.START) {
				log.debug("[startSession] deviceLogState != START, No Headers, Request start of binary transmission to the device");
				device.requestStateChange(DeviceState.START);
			} else {
			   log.debug("[startSession] deviceLogState = START, No headers, Request Timestamp to the device");
				device.requestTimestamp();
				device.setRequestedStop(false);
			} //if
		} //if
			
			success = true;
		} catch (Exception exc) {
			log.error("[startSession] Problem connecting to " + loggerIp + ":" + loggerPort, exc);
			lastError = exc;
		} //try
      
		return success;
	} //startSession



	/* (non-Javadoc)
	 * @see com.briberia.feature.loudnesslogger.LoudnessLoggerFeature#loggersCountChanged()
	 */
	@Override
	protected void loggersCountChanged() {
		super.loggersCountChanged();
		// Clients get 1 while any logger remains and 0 when none do.
		int activity = loggers.size() > 0 ? 1 : 0;
		getCommunicationHandler().sendToClients(ParamIDs.LOGGING_ACTIVITY, new MTParameter(activity));
	} //loggersCountChanged
   
} //class
