// Stand-in for the platform's ChannelSubscriptionImpl: a subscription made, who to and when.
package com.briberia.icontrol.subscription.data.impl;

import com.briberia.icontrol.subscription.data.ChannelInfo;

import java.io.Serializable;
import java.util.Date;

public class ChannelSubscriptionImpl<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private ChannelInfo channelInfo;
	private T subscriberInfo;
	private Date timestamp;

	public ChannelInfo getChannelInfo() {
		return channelInfo;
	}

	public void setChannelInfo(ChannelInfo channelInfo) {
		this.channelInfo = channelInfo;
	}

	public T getSubscriberInfo() {
		return subscriberInfo;
	}

	public void setSubscriberInfo(T subscriberInfo) {
		this.subscriberInfo = subscriberInfo;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String toString() {
		return (channelInfo == null ? null : channelInfo.getId()) + " -> " + subscriberInfo;
	}
}
