// Stand-in for the platform's remote interface of a card service, as its clients' proxy sees it.
package com.briberia.icontrol.service;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MTGenericService_RI extends Remote {
	/** The current parameter stored under key, or null. */
	public Object getParameter(Object key) throws RemoteException;

	/** A client's request: type is "SET" or "GET". Returns the answer of the service. */
	public Object setParameter(Object key, String type, Object value) throws RemoteException;
}
