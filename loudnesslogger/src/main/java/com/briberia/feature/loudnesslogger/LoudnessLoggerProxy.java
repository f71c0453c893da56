/*
 * Implements LoudnessPublisher on top of the generic service proxy by forwarding
 * getAvailableChannels, subscribe and unsubscribe to a LoudnessLoggerFeatureAdapter built around
 * the given feature. Each forwarded call that throws RemoteException is logged and rethrown as an
 * unchecked RuntimeException, so callers of the publisher interface never handle a checked remote
 * exception. The proxy also carries an id fixed at construction.
 */
package com.briberia.feature.loudnesslogger;

import com.briberia.icontrol.loudness.publisher.LoudnessPublisher;
import com.briberia.icontrol.service.MTGenProxy;
import com.briberia.icontrol.service.MTGenericService_RI;
import com.briberia.icontrol.subscription.data.ChannelInfo;
import com.briberia.icontrol.subscription.data.ChannelSubscriptionRequest;
import com.briberia.icontrol.subscription.data.ChannelSubscriptionResponse;
import com.briberia.icontrol.subscription.data.LoggerSubscriberInfo;
import com.briberia.icontrol.subscription.publisher.RemoteChannelPublisher;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LoudnessLoggerProxy extends MTGenProxy implements LoudnessPublisher<LoggerSubscriberInfo> {
	
	private static final long serialVersionUID = 430L;
	private RemoteChannelPublisher<LoggerSubscriberInfo> loggerProxyImpl;
	private String id;

	private static final Logger log = Logger.getLogger(LoudnessLoggerProxy.class);

	public LoudnessLoggerProxy(MTGenericService_RI backend, Map<?, ?> nameList, LoudnessLoggerFeature loggerFeature, 
			String pId) {
		// nameList is handed to the superclass as a raw Map.
		super(backend, (Map) nameList);
		// pId is the value getId returns.
		this.id = pId;

		// If the adapter cannot be created, the error is logged and the proxy is not built.
		try {
			this.loggerProxyImpl = new LoudnessLoggerFeatureAdapter(loggerFeature);
		} catch (RemoteException exc) {
			log.error("[KSoloProxy] Problem creating adapter for feature", exc);
			throw new RuntimeException(exc);
		}
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public List<ChannelInfo> getAvailableChannels() {
		try {
			// An adapter failure reaches the caller as a RuntimeException wrapping the original
			// RemoteException, after it has been logged.
			return loggerProxyImpl.getAvailableChannels();
		} catch (RemoteException exc) {
			log.error("[getAvailableChannels] ", exc);
			throw new RuntimeException(exc);
		}
	}

	@Override
	public ChannelSubscriptionResponse<LoggerSubscriberInfo> subscribe(
			ChannelSubscriptionRequest<LoggerSubscriberInfo> info) {
		try {
			// The request goes to the adapter unchanged, and the adapter's response, successful or
			// not, is returned as is.
			return loggerProxyImpl.subscribe(info);
		} catch (RemoteException exc) {
			log.error("[subscribe] ", exc);
			throw new RuntimeException(exc);
		}

	}

	@Override
	public ChannelSubscriptionResponse<LoggerSubscriberInfo> unsubscribe(
			ChannelSubscriptionRequest<LoggerSubscriberInfo> info) {
		try {
			// The adapter's response is returned unchanged; only a RemoteException is converted.
			return loggerProxyImpl.unsubscribe(info);
		} catch (RemoteException exc) {
			log.error("[unsubscribe] ", exc);
			throw new RuntimeException(exc);
		}
	}

	@Override
	public Class<?>[] getCodebaseClasses() {
		// Reports the publisher interface and this proxy class, in that order, as the codebase
		// classes.
		return new Class<?>[] { LoudnessPublisher.class, LoudnessLoggerProxy.class };
	}

}
