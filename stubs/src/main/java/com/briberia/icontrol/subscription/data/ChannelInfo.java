// Stand-in for the platform's ChannelInfo: a channel that a publisher offers to subscribers.
package com.briberia.icontrol.subscription.data;

import java.io.Serializable;

public interface ChannelInfo extends Serializable {
	public String getId();

	public String getPublisherId();

	public DeviceMetadata getMetadata();
}
