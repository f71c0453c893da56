package com.briberia.feature.api.ui;

import com.briberia.icontrol.beans.GenericProxyProcessor;
import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.beans.ProxyProcessorListener;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The base class for a Feature, its role in the game is to handle the UI display
 * of a state corresponding to its knowledge of the underlying card
 *
 */
public abstract class PanelFeature {
	/**
	 * PanelFeature.clean() calls clean() on this. registerWithProxy() scans getComponentsList()
	 * and registers only the elements that are ProxyProcessor instances.
	 */
	protected interface FeatureUI {
		public void clean();
		public List<?> getComponentsList();
	}
	
	/**
	 * The version implemented by this class.
	 */
	protected int version;
	
	/**
	 * Container as seen from this class.
	 */
	protected PanelFeaturesContainer owner;
	
	/**
	 * List of paramIDs for which a registration with the ProxyProcessor is needed.
	 */
	protected List<String> paramIDsSubscriptions;
	
	/**
	 * Appended to crt. feature's card name in the ProxyProcessor to allow
	 * attaching of supplementary info to a card state.
	 */
	protected static final String INFO = "_INFO";
	/**
	 * The log appender
	 */
	private static final Logger log = Logger.getLogger(PanelFeature.class);
	
	/**
	 * This will receive the messages from the proxy, taking their payload and
	 * transmitting them to the children layers
	 */
	private ProxyProcessorImpl proxyProcessor = null;
	
	/**
	 * Constructor. Should be used by children of this class.
	 * 
	 * @param version
	 *            the version of the service
	 * @param owner
	 *            the object implementing the interface towards the service
	 */
	protected PanelFeature(int version, PanelFeaturesContainer owner) {
		this.version = version;
		this.owner = owner;
		paramIDsSubscriptions = new LinkedList<String>();
		// This one listener is shared by every GenericProxyProcessor created for the subscribed
		// paramIDs.
		proxyProcessor = new ProxyProcessorImpl(); 
	}
	
	/**
	 * Add the parameter enclosed in the argument to the list of ones this
	 * feature is interested of.
	 * 
	 * @param param the parameter to subscribe to
	 */
	protected void registerParameter(Enum<?> param) {
		// Only the constant's name() is kept, so same-named constants from different enums map to
		// one paramID. Duplicates are not filtered, and each entry gets its own processor.
		paramIDsSubscriptions.add(param.name());
	}

	/**
	 * Get the FeatureUI implementor for this feature.
	 * @return the component for the feature.
	 */
	public abstract FeatureUI getPanel();

	/**
	 * Method for subscribing with the ProxyProcessor for required parameters.
	 * 
	 * @see {@link #registerParameter(Enum)}
	 */
	protected abstract void subscribeParameters();

	/**
	 * Handles setting a parameter on the current service.
	 * 
	 * @param key
	 * 	the paramID to set
	 * @param val
	 *            the value to set
	 */
	protected void sendSetMessage(String key, Object val) {
		// The boolean result from the owner is ignored here.
		this.owner.sendMessageToService(key, "SET", val);
	}
	
	/**
	 * Handles getting a parameter from the current service.
	 * 
	 * @param key
	 * 	the paramID to get
	 */
	protected Object sendGetMessage(String key) {
		return sendGetMessage(key, null);
	}
	
	/**
	 * Handles getting a parameter from the current service.
	 * 
	 * @param key
	 * 	the paramID to get
	 * @param val
	 *            the value sent along with the request
	 */
	protected Object sendGetMessage(String key, Object val) {
		return this.owner.sendMessageToService(key, "GET", val);
	}

	/**
	 * Register the subscribed paramIDs and the ProxyProcessor components of
	 * the panel with the owner.
	 */
	protected void registerWithProxy() {
		// Only parameters registered before this call are subscribed. Calling it twice registers
		// every paramID and component again.
		if (!paramIDsSubscriptions.isEmpty()) {
			for (String interestingParam : paramIDsSubscriptions) {
				GenericProxyProcessor pp = new GenericProxyProcessor(interestingParam, proxyProcessor);
				log.debug("[registerWithProxy] Requesting registration of paramID: "+interestingParam);
				owner.registerComponent(pp);
			}
		}
				
		// getPanel() must return a non-null FeatureUI with a non-null component list by this
		// point.
		List<?> comps = getPanel().getComponentsList();
		for (Object component : comps) {
			if(component instanceof ProxyProcessor){
				log.debug("[registerWithProxy] Requesting registration of component: "+component);
				owner.registerComponent((ProxyProcessor) component);
			}
		}
	}
	
	/**
	 * Process the new parameter coming from the card.
	 * 
	 * @param key the parameter ID 
	 * @param value the new parameter value
	 */
	protected void processMessageFromService(String key, Object value) {
		
	}
	
	public void clean() {
		// After this, owner is null, so the send and register methods must not be called again.
		getPanel().clean();
		proxyProcessor = null;
		owner = null;
	}
	
	/**
	 * Inner class that acts like the receiver of messages from the ProxyProcessors created for
	 * each displayed component. It acts like the final receiver of messages. The subclasses
	 * implement more logic and actions related to the display.
	 */
	private class ProxyProcessorImpl implements ProxyProcessorListener {
		/** Called when a message for a new value is received. */
		public void newVal(String paramID, Object val) {
			if(paramID != null)
				processMessageFromService(paramID, val);
		}
		
		/**
		 * Info updates and value updates both go to processMessageFromService(), so a subclass
		 * cannot tell them apart. A null paramID is dropped.
		 */
		public void newInfo(String paramID, Object val) {
			if(paramID != null)
				processMessageFromService(paramID, val);
		}
	}
}
