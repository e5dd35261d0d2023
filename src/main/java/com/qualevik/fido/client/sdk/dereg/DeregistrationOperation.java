package com.qualevik.fido.client.sdk.dereg;

import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration.AuthenticatorType;
import com.qualevik.fido.client.sdk.operation.DeregistrationContext;
import com.qualevik.fido.client.sdk.operation.DeregistrationOperation.DeregistrationCallback;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.List;

/**
 * Provides functionality to de-register a UAF authenticator.
 */
public class DeregistrationOperation implements IUafClientOperation, Deregistrable {

	/**
	 * Non-null only while the background task is in flight; cleared in onResult and onCancelled.
	 */
	private DeregistrationTask task = null;
	/**
	 * Guards against overlapping de-registrations. Every terminal path (complete, error callback,
	 * exception, cancel) resets it to false, so a new deregister call can start afterwards.
	 */
	private boolean running = false;

	private IUafDeregistrationCallback callback;
	private List<AuthenticatorRegistration> registrations;
	private DeregistrationContext context;
	private int index;
	
	/**
	 * Valid only while index < registrations.size(). With an empty list, get(0) throws, and
	 * deregisterNext reports that as UNEXPECTED_ERROR.
	 */
	private AuthenticatorRegistration currentRegistration() {
		return registrations.get(index);
	}	
	
	/**
	 * A null callback throws, because there is nothing to report failure to. A null request is
	 * reported through the callback, and false stops the operation.
	 */
	private boolean validateRequest(String deregistrationRequest, IUafDeregistrationCallback deregistrationCallback) {
		if (deregistrationCallback == null) {
			throw new NullPointerException("deregistrationCallback is null");
		}
		if (deregistrationRequest == null) {
			deregistrationCallback.onUafDeregistrationFailed(Error.UNEXPECTED_ERROR.getCode(), "deregistrationRequest is null." );
			return false;
		}
		return true;
	}
	
	/**
	 * De-registers the registrations one at a time in list order. Each success moves to the next
	 * entry. The first error ends the whole operation, and later entries are left untouched.
	 */
	protected void deregisterNext() {
		
		try {
			currentRegistration().startDeregistration(context, new DeregistrationCallback() { 
				
				@Override
				public void onSuccess() {
					// The index advances only on success, so the error path below still sees the
					// failed entry.
					index++;
					if (index < registrations.size()) {
						deregisterNext();
					} else {
						SdkLogger.info("***************************");
						SdkLogger.info("SDK UAF DEREGISTER COMPLETE");
						SdkLogger.info("***************************");						
						running = false;
						callback.onUafDeregistrationComplete();
					}
				}
				
				@Override
				public void onError(Error error) {
					SdkLogger.error("De-registration failed with authenticator manager ID: " + currentRegistration().getManagerName() +
							", Error code: " + error.getCode() + 
							", Error message: " + error.getMessage());
					SdkLogger.info("*************************");
					SdkLogger.info("SDK UAF DEREGISTER FAILED");
					SdkLogger.info("*************************");
					running = false;
					callback.onUafDeregistrationFailed(error.getCode(), error.getMessage());
				}
			});		

		} catch (Exception ex) {
			SdkLogger.error("Exception thrown while attempting to deregister.");
			SdkLogger.error(SdkLogger.getStackTrace(ex));
			running = false;
			callback.onUafDeregistrationFailed(Error.UNEXPECTED_ERROR.getCode(), Error.UNEXPECTED_ERROR.getMessage() );
		}		
		
	}

	
	/**
	 * Start de-registration.
	 * <p>
	 * The supplied callback must not be null. If required parameters are missing then the callback method onUafDeregistrationFailed will be called. 
	 * This failure case includes if the SDK has not been initialised. 
	 * <p>
	 * The caller should perform all required UI actions for the user to identify the de-registration has started.  
	 * It might be necessary for the caller to display a progress indicator until one of the callback methods are called. 
	 * 
	 * @param deregistrationRequest
	 * 	A UAF Deregistration request received from a FIDO server.  
	 * @param deregistrationCallback
	 * 	A callback object to handle the results of a de-registration.
	 */
	@Override
	public void deregister(String deregistrationRequest, IUafDeregistrationCallback deregistrationCallback) {
		SdkLogger.info("************************");
		SdkLogger.info("SDK UAF DEREGISTER START");
		SdkLogger.info("************************");
		// A call made while a de-registration is running is ignored, and its callback is never
		// invoked.
		if (running == false) {
			SdkLogger.info("Async task not running, go ahead...");
			if (validateRequest(deregistrationRequest, deregistrationCallback)) {
				// If the calling application has not initialised the SDK then call the failure callback.
				if (!SdkContext.getInstance().isInitialised()) {
					deregistrationCallback.onUafDeregistrationFailed(
							Error.SDK_NOT_INITIALISED.getCode(), Error.SDK_NOT_INITIALISED.getMessage());
					return;
				}
				
				// Running is set only after validation and the initialisation check pass, so an
				// early failure leaves the operation reusable. The callback is stored before
				// execute because onResult reads it.
				running = true;
				this.callback = deregistrationCallback;
				task = new DeregistrationTask(deregistrationRequest);
				task.execute();	
			}
		} else {
			SdkLogger.info("Async task running, do nothing.");
		}
	}


	/**
	 * Inner class which defines an AsyncTask to perform the FIDO de-registration.
	 */
	protected class DeregistrationTask extends AsyncTask<Void, Void, Error> {

		private final String request;

		DeregistrationTask(String request) {
			super();
			this.request = request;
		}

		// When both an embedded and an ADoS registration exist, only the embedded one is de-registered.
		private void removeDuplicateAdos() {
			AuthenticatorRegistration embedded = null;
			AuthenticatorRegistration ados = null;
			
			for (AuthenticatorRegistration registration: registrations) {
				if (registration.getProtocolFamily() == AuthenticatorType.Embedded) {
					embedded = registration;
				}
				if (registration.getProtocolFamily() == AuthenticatorType.ADoS) {
					ados = registration;
				}
			}
			
			if (embedded != null && ados != null) {
				registrations.remove(ados);
			}
		}
		
		/**
		 * Runs off the UI thread. It never throws: any failure is turned into an Error for
		 * onResult.
		 */
		protected Error runInBackground(Void... params) {

			SdkLogger.info("Deregister: " + request);

			try {
				
				// Check for a UAF Deregistration request and extract the payload.
				UafProtocolMessageBase[] messages = UafMessageUtils.validateUafMessage(request, UafMessageUtils.OpDirection.Request, Operation.Dereg);
				
				// At least one UAF message is required.
				if (messages.length == 0) {
					SdkLogger.error("Invalid number of UAF messages in the request.");
					throw new UafProcessingException(Error.PROTOCOL_ERROR);
				}
				
				// Get the most optimal operation from the supplied request
				int messageIndex = UafMessageUtils.getMostPreferredMessageIndex(messages);	
				
				// Build a De-registration context
				context = new DeregistrationContext();
				context.request = ((DeregistrationRequest)messages[messageIndex]);
				SdkFacade.initialize(context.request.header.exts);
				// A null or empty appID in the request falls back to this application's facet ID.
				context.appId = (context.request.header.appID == null || context.request.header.appID.length() == 0 
						? UafMessageUtils.getFacetId(SdkContext.getInstance().getContext()) : context.request.header.appID);
						
				// Retrieve the authenticator registrations
				registrations = com.qualevik.fido.client.sdk.operation.AuthenticatorRegistry.getInstance().getManagers();
				
				removeDuplicateAdos();
					
				// Reset so that a reused operation starts again from the first registration.
				index = 0;

			} catch (UafProcessingException ex) {
				SdkLogger.error("Deregistration failed. Error: [" + ex.getError() + "]");
				return ex.getError();
			} catch (Throwable t) {
				SdkLogger.error("Exception thrown during deregistration");
				SdkLogger.error(SdkLogger.getStackTrace(t));
				return Error.UNEXPECTED_ERROR;
			}
			return Error.NO_ERROR;
		}

		/**
		 * Runs on the UI thread. A result code of 0 starts the de-registration chain. Running
		 * stays true until that chain ends.
		 */
		protected void onResult(Error result) {
			task = null;
			SdkLogger.info("Deregister post execute");
			if (result.getCode() == 0) {
				deregisterNext();
			} else {
				SdkLogger.error("Deregistration error. Code: " + result.getCode() + ". Message: " + result.getMessage());
				running = false;
				callback.onUafDeregistrationFailed(result.getCode(), result.getMessage());
			}
		}

		@Override
		protected Error doInBackground(Void... params) {
			return runInBackground(params);
		}

		/**
		 * A cancelled task invokes no callback; it only releases the running guard.
		 */
		@Override
		protected void onCancelled() {
			running = false;
			task = null;
		}

		@Override
		protected void onPostExecute(Error result) {
			onResult(result);
		}
	}
	
}
