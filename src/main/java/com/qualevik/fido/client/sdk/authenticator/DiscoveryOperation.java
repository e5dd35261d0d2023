package com.qualevik.fido.client.sdk.authenticator;

import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.policy.AuthenticatorRegConverter;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.IUafDiscoverCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.DiscoveryData;

/**
 * Provides functionality to discover the available UAF authenticators on the device.
 */
public class DiscoveryOperation implements IUafClientOperation, Discoverable {

	/**
	 * Non-null while a discovery task is in flight, and it serves as the running guard. It is
	 * cleared in onDiscoveryResult and onCancelled.
	 */
	private DiscoveryTask discoveryTask;
	
	private IUafDiscoverCallback callback;	
	
	private void validateCallback(IUafDiscoverCallback discoverCallback) {
		if (discoverCallback == null) {
			throw new NullPointerException("discoverCallback is null");
		}
	}
	
	/**
	 * Synchronous: builds the discovery data on the calling thread. It throws
	 * UafProcessingException instead of using a callback when the SDK is not initialised.
	 */
	@Override
	public DiscoveryData discover() {
		
		SdkLogger.info("**********************");
		SdkLogger.info("SDK UAF DISCOVER START");
		SdkLogger.info("**********************");
		
		// If the calling application has not initialised the SDK then throw an exception.
		if (!SdkContext.getInstance().isInitialised()) {
			throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
		}
		
		// Discovery has no request header, so no extensions are passed, unlike de-registration.
		SdkFacade.initialize(null);
		
		SdkLogger.info("Perform UAF discovery.");
		
		DiscoveryData discoveryData = buildDiscoveryData();
		
		SdkLogger.info("Discovered the following available authenticators:");
		logAuthenticators(discoveryData.getAvailableAuthenticators());
			
		SdkLogger.info("*************************");
		SdkLogger.info("SDK UAF DISCOVER COMPLETE");
		SdkLogger.info("*************************");

		return discoveryData;
	}
	
	/**
	 * Start discovery of the available UAF authenticators on the device.
	 * <p>
	 * The supplied callback must not be null, and the SDK must be initialised. 
	 * If the SDK has not been initialised then the callback method onUafDiscoverFailed will be called. 
	 * If discovery succeeds then the callback method onUafDiscoverComplete will be called. 
	 * <p>
	 * The caller should perform all required UI actions for the user to identify that discovery has started.  
	 * It might be necessary for the caller to display a progress indicator until one of the callback methods are called.  
	 *  
	 * @param discoverCallback
	 * 	A callback object to handle the listed authenticators.
	 */	
	@Override
	public void startDiscovery(IUafDiscoverCallback discoverCallback) {
		
		SdkLogger.info("**********************");
		SdkLogger.info("SDK UAF DISCOVER START");
		SdkLogger.info("**********************");
		
		// A call made while discovery is running is ignored, and its callback is never invoked.
		if (discoveryTask == null) {
			
			SdkLogger.info("Async task not running, go ahead...");
			
			// A null callback throws before any state changes.
			validateCallback(discoverCallback);
			
			// If the calling application has not initialised the SDK then call the failure callback.
			if (!SdkContext.getInstance().isInitialised()) {
				discoverCallback.onUafDiscoverFailed(
						Error.SDK_NOT_INITIALISED.getCode(), Error.SDK_NOT_INITIALISED.getMessage());
				return;
			}
			
			// Initiate the background task to perform the discovery.
			callback = discoverCallback;
			discoveryTask = new DiscoveryTask();
			discoveryTask.execute();
			
		} else {
			SdkLogger.info("Async task running, do nothing.");
		}
	}
	
	/**
	 * The array must not be null; buildDiscoveryData substitutes an empty array when the registry
	 * has no entries.
	 */
	protected void logAuthenticators(Authenticator[] authenticators) {
		StringBuilder sb = new StringBuilder();
		sb.append("AAIDs: ");		
		for (Authenticator authenticator: authenticators) {
			sb.append(authenticator.getAaid());
			sb.append(" ");
		}
		SdkLogger.info(sb.toString());
	}

	protected DiscoveryData buildDiscoveryData() {
		
		DiscoveryData discoveryData;
		
		Authenticator[] authenticators = AuthenticatorRegistry.
				getInstance().getAuthenticators(); 		
		
		SdkContext sdkContext = SdkContext.getInstance();		

		AuthenticatorRegConverter converter = 
				sdkContext.getAuthenticatorRegConverter();
		
		AuthenticatorReg[] regs;

		// The registry returns null when nothing is registered. An empty array keeps the available
		// authenticators non-null.
		if (authenticators == null) {
			regs = new AuthenticatorReg[0];				
		} else {
			regs = converter.convert(authenticators);
		}
		
		discoveryData = new DiscoveryData();
		discoveryData.setAvailableAuthenticators(regs);
		discoveryData.setClientVendor(SdkContext.getInstance().getTag());				
		discoveryData.setClientVersion(SdkContext.getInstance().getSdkVersion());
		discoveryData.setSupportedUAFVersions(SdkContext.getInstance().getSupportedVersions());
		
		return discoveryData;
	}

	/**
	 * Inner class which defines an AsyncTask to perform the FIDO discovery.
	 */	
	protected class DiscoveryTask extends AsyncTask<Void, Boolean, Error> {

		private DiscoveryData discoveryData;
		
		DiscoveryTask() {
		}
		
		/**
		 * Any Throwable becomes UNEXPECTED_ERROR. discoveryData is then not set, but it is passed
		 * to the callback only on success.
		 */
		protected Error discoverInBackground(Void... params) {
			
			SdkLogger.info("Perform UAF discovery.");
			
			try {

				SdkFacade.initialize(null);
				discoveryData = buildDiscoveryData();
				
				SdkLogger.info("Discovered the following available authenticators:");
				logAuthenticators(discoveryData.getAvailableAuthenticators());
			
			} catch(Throwable t) {
				SdkLogger.error("Exception thrown during discovery");
				SdkLogger.error(SdkLogger.getStackTrace(t));
				return Error.UNEXPECTED_ERROR;
			}
			
			return Error.NO_ERROR;
		}	
		
		/**
		 * Runs on the UI thread. The task is cleared before the callback, so the callback can
		 * start a new discovery.
		 */
		protected void onDiscoveryResult(Error result) {
			discoveryTask = null;
			SdkLogger.info("Discovery post execute");
			if (result.getCode() == 0) {
				SdkLogger.info("*************************");
				SdkLogger.info("SDK UAF DISCOVER COMPLETE");
				SdkLogger.info("*************************");				
				callback.onUafDiscoverComplete(discoveryData);
			} else {
				SdkLogger.error("Discovery error. Code: " + result.getCode() + ". Message: " + result.getMessage());
				callback.onUafDiscoverFailed(result.getCode(), result.getMessage());
			}	
		}

		@Override
		protected Error doInBackground(Void... params) {
			return discoverInBackground(params);
		}

		/**
		 * A cancelled discovery invokes no callback; it only clears the guard.
		 */
		@Override
		protected void onCancelled() {
			discoveryTask = null;
		}

		@Override
		protected void onPostExecute(Error result) {
			onDiscoveryResult(result);
		}
	}	
}
