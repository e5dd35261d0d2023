package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.core.IUafDiscoverCallback;
import com.qualevik.fido.client.sdk.model.DiscoveryData;

/**
 * Provides functionality to discover the available UAF authenticators on the device.
 */
public interface Discoverable {

	/**
	 * Start discovery of the available UAF authenticators on the device.
	 * <p>
	 * A callback object must be provided, and the SDK must be initialised. 
	 * If the SDK has not been initialised then the callback method onUafDiscoverFailed will be called. 
	 * If discovery succeeds then the callback method onUafDiscoverComplete will be called. 
	 * <p>
	 * The caller should perform all required UI actions for the user to identify that discovery has started.  
	 * It might be necessary for the caller to display a progress indicator until one of the callback methods are called.  
	 *  
	 * @param discoverCallback
	 * 	A callback object to handle the listed authenticators.
	 */	
	void startDiscovery(IUafDiscoverCallback discoverCallback);
	
	/**
	 * Discover the available UAF authenticators on the device.
	 * <p>
	 * If discovery succeeds then discovery data is returned. Discovery should be called by a background thread.
	 * The SDK must be initialised. 
	 * <p>
	 * An unchecked exception UafProcessingException will be thrown if the SDK has not been initialised.
	 * <p>
	 * This method should not be called on the UI thread.
	 *   
	 * @return
	 * 	The discovery data for an available authenticators on the device.
	 *  
	 */		
	DiscoveryData discover();
}
