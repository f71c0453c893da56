// Stand-in for the platform's RemoteChannelPublisher: a remote object offering channels to subscribers.
package com.briberia.icontrol.subscription.publisher;

import com.briberia.icontrol.subscription.data.ChannelInfo;
import com.briberia.icontrol.subscription.data.ChannelSubscriptionRequest;
import com.briberia.icontrol.subscription.data.ChannelSubscriptionResponse;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface RemoteChannelPublisher<T> extends Remote {
	public List<ChannelInfo> getAvailableChannels() throws RemoteException;

	public ChannelSubscriptionResponse<T> subscribe(ChannelSubscriptionRequest<T> request) throws RemoteException;

	public ChannelSubscriptionResponse<T> unsubscribe(ChannelSubscriptionRequest<T> request) throws RemoteException;
}
