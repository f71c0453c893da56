// Stand-in for the platform's ChannelInfoImpl: a channel, equal to another with the same id and publisher.
package com.briberia.icontrol.subscription.data.impl;

import com.briberia.icontrol.subscription.data.ChannelInfo;
import com.briberia.icontrol.subscription.data.DeviceMetadata;

public class ChannelInfoImpl implements ChannelInfo {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String publisherId;
	private final DeviceMetadata metadata;

	public ChannelInfoImpl(String id, String publisherId, DeviceMetadata metadata) {
		this.id = id;
		this.publisherId = publisherId;
		this.metadata = metadata;
	}

	public String getId() {
		return id;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public DeviceMetadata getMetadata() {
		return metadata;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ChannelInfo))
			return false;
		ChannelInfo other = (ChannelInfo) o;
		return eq(id, other.getId()) && eq(publisherId, other.getPublisherId());
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		return (id == null ? 0 : id.hashCode()) * 31 + (publisherId == null ? 0 : publisherId.hashCode());
	}

	public String toString() {
		return id + (metadata == null ? "" : " " + metadata);
	}
}
