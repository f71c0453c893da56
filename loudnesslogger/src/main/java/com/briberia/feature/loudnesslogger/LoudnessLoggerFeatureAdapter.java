/*
 * Exposes the loudness logger feature as an RMI channel publisher. getAvailableChannels turns the
 * feature's source map into one ChannelInfo per source. subscribe validates a request against that
 * list and then asks the feature to start a session toward the subscriber's address and port,
 * while unsubscribe asks it to stop one. When the session call fails, both put the feature's last
 * exception text into the response details. The wrapped feature is fixed at construction and is
 * the only instance state.
 */
package com.briberia.feature.loudnesslogger;

import com.briberia.icontrol.subscription.data.ChannelInfo;
import com.briberia.icontrol.subscription.data.ChannelSubscriptionRequest;
import com.briberia.icontrol.subscription.data.ChannelSubscriptionResponse;
import com.briberia.icontrol.subscription.data.DeviceMetadata;
import com.briberia.icontrol.subscription.data.LoggerSubscriberInfo;
import com.briberia.icontrol.subscription.data.impl.ChannelInfoImpl;
import com.briberia.icontrol.subscription.data.impl.ChannelSubscriptionImpl;
import com.briberia.icontrol.subscription.publisher.RemoteChannelPublisher;

import java.io.Serializable;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LoudnessLoggerFeatureAdapter extends UnicastRemoteObject implements Serializable,
		RemoteChannelPublisher<LoggerSubscriberInfo> {

	private static final long serialVersionUID = 430L;
	private final LoudnessLoggerFeature loudnessLoggerFeature;

	/**
	 * The implicit UnicastRemoteObject super constructor exports this object for remote calls,
	 * which is where the declared RemoteException can come from.
	 */
	public LoudnessLoggerFeatureAdapter(LoudnessLoggerFeature loudnessLoggerFeature) throws RemoteException {
		this.loudnessLoggerFeature = loudnessLoggerFeature;
	}

	private static final Logger log = Logger.getLogger(LoudnessLoggerFeatureAdapter.class);
	private static final String SOURCE_DATA_VERSION = "1.0";

	/**
	 * With service token "svc" and id "2", the channel id is "svc.2" and the publisher id is
	 * "svc".
	 */
	private ChannelInfo buildSourceDescriptor(String id, DeviceMetadata metadata) {
		String pubId = loudnessLoggerFeature.getServiceToken();
		String srcId = pubId + "." + id;

		return new ChannelInfoImpl(srcId, pubId, metadata);
	}

	@Override
	public List<ChannelInfo> getAvailableChannels() {
		Map<Integer, String> sources = loudnessLoggerFeature.getSources();
		// A fresh list is built on every call, so an empty source map yields an empty list.
		ArrayList<ChannelInfo> result = new ArrayList<ChannelInfo>();

		DeviceMetadata deviceMetadata = loudnessLoggerFeature.getDeviceInfo();

		for (Map.Entry<Integer, String> entry : sources.entrySet()) {
			// The Integer key becomes the channel key as decimal text, for example 2 becomes "2".
			String key = entry.getKey().toString();

			DeviceMetadata channelMetadata = new DeviceMetadata(key);
			channelMetadata.setFriendlyName(entry.getValue());
			// Each channel copies the device's source id, takes the fixed SOURCE_DATA_VERSION, and
			// links back to the device metadata as its parent.
			channelMetadata.setSourceId(deviceMetadata.getSourceId());
			channelMetadata.setVersion(SOURCE_DATA_VERSION);

			channelMetadata.setParentMetadata(deviceMetadata);

			ChannelInfo sourceInfo = buildSourceDescriptor(key, channelMetadata);
			result.add(sourceInfo);
		}

		return result;
	}

	@Override
	public ChannelSubscriptionResponse<LoggerSubscriberInfo> subscribe(
			ChannelSubscriptionRequest<LoggerSubscriberInfo> req) {

		ChannelSubscriptionResponse<LoggerSubscriberInfo> response = new ChannelSubscriptionResponse<LoggerSubscriberInfo>(
				req);
		// The response starts as failed, so every early return below reports failure. Only the
		// session outcome at the end can set it to true.
		response.setSuccess(false);
		
		LoggerSubscriberInfo subscriber = req.getSubscriberInfo();
		if (subscriber == null) {
			log.warn("subscribe - null subscriber: " + req);
			response.setDetails("null subscriber");
			return response;
		}

		String targetId = subscriber.getTargetId();
		if (targetId == null) {
			log.warn("subscribe - null targetId: " + req);
			response.setDetails("null targetId");
			return response;
		}

		// Check that this request is for this service
		ChannelInfo channel = req.getChannelInfo();

		// The list is rebuilt from the feature's current sources. contains compares with equals,
		// so a channel passes only if it matches one of these freshly built entries.
		List<ChannelInfo> chList = getAvailableChannels();

		if (channel == null) {
			String errorMsg = "Channel info is null. request = " + req;
			log.warn("[subscribe] no channel info");
			response.setDetails(errorMsg);
			return response;
		}

		if (!chList.contains(channel)) {
			log.warn("subscribe - unknown channel: " + channel);
			response.setDetails("unknown channel " + channel.getId());
			return response;
		}

		// The requested channel's publisher id must equal the service token, the same value
		// buildSourceDescriptor puts into every listed channel.
		if (!channel.getPublisherId().equals(loudnessLoggerFeature.getServiceToken())) {
			String errorMsg = "Invalid publisher. This request doesn't belong to this service";
			log.warn("[subscribe] " + errorMsg);
			response.setDetails("Wrong publisher");
			return response;
		}

		InetAddress loggerAddress = subscriber.getSubscriberAddress();
		int loggerPort = subscriber.getSubscriberPort();

		log.info("[subscribe] Subscription requested to " + loggerAddress + " on port " + loggerPort
				+ ". Description: " + subscriber.getSubsriberDescription());

		boolean connectionSuccess = loudnessLoggerFeature.startSession(loggerAddress, loggerPort, channel.getId(),
				targetId);

		if (!connectionSuccess) {
			response.setDetails(loudnessLoggerFeature.getLastException());
		} else {
			// The subscription record is built only when startSession returned true, and its
			// timestamp is the time of this call.
			ChannelSubscriptionImpl<LoggerSubscriberInfo> entry = new ChannelSubscriptionImpl<LoggerSubscriberInfo>();
			entry.setChannelInfo(channel);
			entry.setSubscriberInfo(subscriber);
			entry.setTimestamp(new Date());

			response.setSubscription(entry);
		}

		response.setSuccess(connectionSuccess);
		return response;
	}

	@Override
	public ChannelSubscriptionResponse<LoggerSubscriberInfo> unsubscribe(
			ChannelSubscriptionRequest<LoggerSubscriberInfo> info) {

		// Unlike subscribe, there are no null checks here: a request without subscriber info or a
		// current subscription throws NullPointerException.
		LoggerSubscriberInfo subscriber = info.getSubscriberInfo();
		InetAddress loggerAddress = subscriber.getSubscriberAddress();
		int loggerPort = subscriber.getSubscriberPort();
		// The channel is taken from the current subscription, not from the request's own channel
		// info.
		ChannelInfo channel = info.getCurrentSubscription().getChannelInfo();

		log.info("[unsubscribe] Unsubscription requested from " + loggerAddress + " on port " + loggerPort);
		ChannelSubscriptionResponse<LoggerSubscriberInfo> result = new ChannelSubscriptionResponse<LoggerSubscriberInfo>(
				info);

		boolean disconnectionSuccess = loudnessLoggerFeature.stopSession(loggerAddress, loggerPort, channel.getId(),
				true);

		if (!disconnectionSuccess) {
			result.setDetails(loudnessLoggerFeature.getLastException());
		}

		result.setSuccess(disconnectionSuccess);
		return result;
	}
}
