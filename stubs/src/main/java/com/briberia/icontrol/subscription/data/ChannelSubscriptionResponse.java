// Stand-in for the platform's ChannelSubscriptionResponse: a publisher's answer to a subscription request.
package com.briberia.icontrol.subscription.data;

import com.briberia.icontrol.subscription.data.impl.ChannelSubscriptionImpl;

import java.io.Serializable;

public class ChannelSubscriptionResponse<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ChannelSubscriptionRequest<T> request;
	private boolean success;
	/** Why the request failed: a text or an exception. */
	private Object details;
	private ChannelSubscriptionImpl<T> subscription;

	public ChannelSubscriptionResponse(ChannelSubscriptionRequest<T> request) {
		this.request = request;
	}

	public ChannelSubscriptionRequest<T> getRequest() {
		return request;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getDetails() {
		return details;
	}

	public void setDetails(Object details) {
		this.details = details;
	}

	/** The subscription made, or null. */
	public ChannelSubscriptionImpl<T> getSubscription() {
		return subscription;
	}

	public void setSubscription(ChannelSubscriptionImpl<T> subscription) {
		this.subscription = subscription;
	}

	public String toString() {
		return (success ? "success" : "failure") + (details == null ? "" : " (" + details + ")");
	}
}
