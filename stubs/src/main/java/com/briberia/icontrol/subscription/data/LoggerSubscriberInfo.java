// Stand-in for the platform's LoggerSubscriberInfo: a logger asking for a channel, and where it listens.
package com.briberia.icontrol.subscription.data;

import java.io.Serializable;
import java.net.InetAddress;

public class LoggerSubscriberInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final InetAddress subscriberAddress;
	private final int subscriberPort;
	private final String targetId;
	private final String description;

	public LoggerSubscriberInfo(InetAddress subscriberAddress, int subscriberPort, String targetId, String description) {
		this.subscriberAddress = subscriberAddress;
		this.subscriberPort = subscriberPort;
		this.targetId = targetId;
		this.description = description;
	}

	public InetAddress getSubscriberAddress() {
		return subscriberAddress;
	}

	public int getSubscriberPort() {
		return subscriberPort;
	}

	/** The id of the log the samples go to. */
	public String getTargetId() {
		return targetId;
	}

	public String getSubsriberDescription() {
		return description;
	}

	public String toString() {
		return subscriberAddress + ":" + subscriberPort + " " + targetId;
	}
}
