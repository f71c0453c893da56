// Stand-in for the platform's LoudnessPublisher: what a client sees of a service that publishes loudness
// channels to loggers.
package com.briberia.icontrol.loudness.publisher;

import com.briberia.icontrol.subscription.data.ChannelInfo;
import com.briberia.icontrol.subscription.data.ChannelSubscriptionRequest;
import com.briberia.icontrol.subscription.data.ChannelSubscriptionResponse;

import java.util.List;

public interface LoudnessPublisher<T> {
	public String getId();

	public List<ChannelInfo> getAvailableChannels();

	public ChannelSubscriptionResponse<T> subscribe(ChannelSubscriptionRequest<T> request);

	public ChannelSubscriptionResponse<T> unsubscribe(ChannelSubscriptionRequest<T> request);

	/** The classes a client must load to use this publisher. */
	public Class<?>[] getCodebaseClasses();
}
