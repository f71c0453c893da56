// Stand-in for the platform's ChannelSubscriptionRequest: a subscriber's request for a channel, or to
// end its current subscription.
package com.briberia.icontrol.subscription.data;

import com.briberia.icontrol.subscription.data.impl.ChannelSubscriptionImpl;

import java.io.Serializable;

public class ChannelSubscriptionRequest<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ChannelInfo channelInfo;
	private final T subscriberInfo;
	private final ChannelSubscriptionImpl<T> currentSubscription;

	/** A request to subscribe to channelInfo. */
	public ChannelSubscriptionRequest(ChannelInfo channelInfo, T subscriberInfo) {
		this.channelInfo = channelInfo;
		this.subscriberInfo = subscriberInfo;
		this.currentSubscription = null;
	}

	/** A request about a subscription already made (to end it). */
	public ChannelSubscriptionRequest(ChannelSubscriptionImpl<T> currentSubscription) {
		this.channelInfo = currentSubscription.getChannelInfo();
		this.subscriberInfo = currentSubscription.getSubscriberInfo();
		this.currentSubscription = currentSubscription;
	}

	public ChannelInfo getChannelInfo() {
		return channelInfo;
	}

	public T getSubscriberInfo() {
		return subscriberInfo;
	}

	public ChannelSubscriptionImpl<T> getCurrentSubscription() {
		return currentSubscription;
	}

	public String toString() {
		return "[channel=" + (channelInfo == null ? null : channelInfo.getId()) + ", subscriber=" + subscriberInfo + "]";
	}
}
