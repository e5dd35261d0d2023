/*
 * Registers with an ADoS authenticator whose captured data a server must check before the
 * registration is finalised. onMessage, called when capture data is ready, starts
 * SendCaptureDataTask. The task signs the current record off the main thread, then on the main
 * thread sends a one-element JSON array of RegistrationResponse to the request's onServerData,
 * with this handler as the reply target. onServerAuthenticateComplete then acts on the status
 * code: it completes the capture and finalises, asks for a recapture, or ends the authenticator
 * and reports an error. Authenticator options also carry the DEK whenever an encrypted DEK setting
 * exists.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.AsyncTask;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.dek.DekProvider;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.BundleListener;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

public class AdosRegistrationHandler extends InternalAuthenticatorRegistration implements IServerDataAuthenticateCallback {

	/**
	 * Holds the capture task while it runs; onCancelled and handleSendResult reset it to null.
	 */
	private SendCaptureDataTask captureTask;

	/**
	 * With HTML escaping off, characters such as <, > and & are written literally in the JSON sent
	 * to the server.
	 */
	private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	protected class SendCaptureDataTask extends AsyncTask<Void, Void, Error> {

		@Override
		protected Error doInBackground(Void... params) {

			// Runs on the background thread, so the signing in sendCaptureData stays off the main
			// thread.
			return sendCaptureData(params);
		}

		@Override
		protected void onCancelled() {

			captureTask = null;
		}

		@Override
		protected void onPostExecute(final Error outcome) {

			handleSendResult(outcome);
		}

		/**
		 * Never returns null: NO_ERROR on success, the carried error for a UafProcessingException,
		 * and UNEXPECTED_ERROR for any other throwable.
		 */
		protected Error sendCaptureData(Void... params) {

			Error outcome = Error.NO_ERROR;
			
			try {

				RegistrationFinaliser finaliser = new AssertionSigner(getRequest().finalChallenge);

				// The finaliser works on a list, and only the record of the registration in
				// progress goes into it.
				List sendEntries = new ArrayList<>(1);
				
				RegistrationRecord record = currentRegistration();
				
				sendEntries.add(record);
				
				finaliser.finaliseRegistrations(sendEntries);

			} catch (UafProcessingException e) {
				
				SdkLogger.error("Send capture data task failed. Error: [" + e.getError() + "]");
				
				outcome = e.getError();

			} catch (Throwable t) {

				SdkLogger.error("Exception thrown during send capture data task.");
				SdkLogger.error(SdkLogger.getStackTrace(t));

				outcome = Error.UNEXPECTED_ERROR;
			}

			return outcome;
		}
		
		/**
		 * Called on the main thread from handleSendResult, after signing has succeeded.
		 */
		protected void postCaptureData() {
			
		   	try {
		   		
		   		String messageStr = createCaptureDataMessage();
	   	    	
		   	    SdkLogger.info("**** CAPTURE DATA MESSAGE ****");
		   		SdkLogger.info("Capture data message length: " + messageStr.length());

		   		// The server's verdict comes back to this handler through
		   		// onServerAuthenticateComplete.
		   		getRequest().callbacks.onServerData(messageStr, AdosRegistrationHandler.this);
	   	
		   	} catch (Exception e) {
		   		
				SdkLogger.error("Exception thrown while attempting to create capture data.");
				SdkLogger.error(SdkLogger.getStackTrace(e));
				
				// reportError tells the caller first and then ends the ADoS authenticator.
				reportError(wrapError(Error.UNEXPECTED_ERROR));
		   	}
		}
		
	    protected void handleSendResult(Error outcome) {
	    	
	    	captureTask = null;
	    	
			SdkLogger.info("Send Capture Data post execute");

			// Code 0 counts as success, the same code that sendCaptureData starts from as
			// NO_ERROR.
			if (outcome.getCode() == 0) {

			   	// Send capture data message to server
			   	postCaptureData();
				
	    	} else {
	    		
	    		SdkLogger.error("Send capture data error. Code: " + outcome.getCode() + ". Message: " + outcome.getMessage());
	    		
				reportError(wrapError(outcome));
	    	}

	    }
		
		protected String createCaptureDataMessage() {
			
			//  Create the capture data message.
			SdkLogger.info("Create capture data message");

			// The server message is a JSON array even though it holds only the current
			// registration.
			RegistrationResponse[] uafResponses = new RegistrationResponse[1];
			
			// Reads registrationAssertion from the same current record that sendCaptureData passed
			// to the finaliser.
			uafResponses[0] = 
						RegistrationResponseBuilder.buildResponse(getRequest().getCurrentMessage(), 
								getRequest().finalChallenge, currentRegistration().registrationAssertion);
			
			return gson.toJson(uafResponses);
			
		}
	    
	}

	protected void putDekIfPresent(Bundle options) {
		
		// The encrypted setting only decides whether the step runs; the bytes put in the bundle
		// come from DekProvider.getDek().
		String encryptedDek = SdkFacade.getDelegate().getStringOrDefault("com.qualevik.sdk.ados.decChain", (String) null);
		
		if (encryptedDek != null) {
			options.putByteArray("dek", DekProvider.getDek());
		}
	}

	@Override
	protected Bundle buildAuthenticatorOptions() throws SecurityFactoryException, IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {

		Bundle result = super.buildAuthenticatorOptions();

		// If a DEK is present, then include it in the options for the authenticator.
		putDekIfPresent(result);

		return result;
	}

	/**
	 * Casts the SDK authenticator of the current record, so that object must implement
	 * BundleListener or a ClassCastException is thrown.
	 */
	protected BundleListener getBundleListener() {
		return (BundleListener) currentRegistration().registeredAuthenticator.getAuthenticator().getSdkAuthenticator();
	}

    @Override
	protected Authenticator createAuthenticator() {
    	
		// The authenticator used for this registration is the same object that later receives the
		// recapture and completion bundles.
		return getBundleListener();
	}

	@Override
	public void onServerAuthenticateComplete(final String username, final short statusCode) {
			
		// From the logs: 1200 means success, 1501 a user authentication failure that is retried,
		// 1493 a locked authenticator reported as USER_LOCKOUT, and any other code
		// UNEXPECTED_ERROR.
		if (statusCode == 1200) {
		
			SdkLogger.info("ADoS authentication completed successfully.");

			// On success the username argument carries the server response, which
			// terminateAdosAuthenticator turns into a bundle; finalising starts only once the
			// authenticator confirms completion.
			terminateAdosAuthenticator(username, true, new Authenticator.CompletionCallback() {

				@Override
				public void onComplete() {

					startFinalise();
				}
				
			});
		
		} else if (statusCode == 1501) {
			
			SdkLogger.info("ADoS authentication failed with a user auth failure.");
			SdkLogger.info("ADoS response: " + username);

			// The authenticator is not ended here, and the server response is handed to it as a
			// bundle so it can capture again.
			recaptureUserData(username);

		} else if (statusCode == 1493) {
			
			SdkLogger.error("ADoS authentication failed because the authenticator is locked");

			// No bundle is passed when the authenticator is locked, and the lockout is reported
			// only after it completes.
			terminateAdosAuthenticator(null, false, new Authenticator.CompletionCallback() {

				@Override
				public void onComplete() {

					getCallback().onError(wrapError(Error.USER_LOCKOUT));
				}
				
			});
			
		} else {

			SdkLogger.error("ADoS authentication failed with error code: " + statusCode);

			terminateAdosAuthenticator(null, false, new Authenticator.CompletionCallback() {

				@Override
				public void onComplete() {

					getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
				}
				
			});
		}
	}

	@Override
	protected void reportError(final Error error) {

		// The caller hears of the error before termination starts, and the empty completion
		// callback means nothing further runs afterwards.
		getCallback().onError(error);

		terminateAdosAuthenticator(null, false, new Authenticator.CompletionCallback() {

			@Override
			public void onComplete() {
			}
			
		});

	}
	
	@Override
	public void onMessage(Authenticator authenticator, String info) {

		SdkLogger.info("Registration complete. ADoS Capture data available.");

		// A new task is made for each message, and any earlier reference is overwritten.
		captureTask = new SendCaptureDataTask();
		captureTask.execute();
	}

	protected void recaptureUserData(String message) {
		
		try {
			
			SdkLogger.info("Attempt to recapture user data using ADoS authenticator with AAID: " + currentAuthenticatorModel().getAaid());

			// The recapture bundle is built from the server message and the AAID of the current
			// authenticator model.
			Bundle captureBundle = SdkFacade.getDelegate().getResponseHeaderBundle(message, currentAuthenticatorModel().getAaid());

			BundleListener bundleListener = getBundleListener();

			bundleListener.onResult(captureBundle);

		} catch (Exception e) {
			
			SdkLogger.error("Exception thrown while attempting to perform recapture with AAID: " + currentAuthenticatorModel().getAaid());
			SdkLogger.error(SdkLogger.getStackTrace(e));

			getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
		}
	}

	/**
	 * Returns false only after an exception, and by then UNEXPECTED_ERROR has already been sent to
	 * the callback; the callers in this file ignore the result.
	 */
	protected boolean terminateAdosAuthenticator(String message, boolean success, Authenticator.CompletionCallback callback) {

		boolean result = true;
		
		try {
			
	        // Clears the helper's authenticator reference, but the BundleListener is still reached
	        // through the current record below.
	        setAuthenticator((Authenticator) null);
	        
	        Bundle gatherBundle = null;
	        
	        if (message != null) {
	        	gatherBundle = SdkFacade.getDelegate().getResponseHeaderBundle(message, currentAuthenticatorModel().getAaid());
	        }
	        	
	        BundleListener bundleListener = getBundleListener();
	        
			bundleListener.completeCapture(success, gatherBundle, callback);
	        
		} catch (Exception e) {

			result = false;
			
			SdkLogger.error("Exception thrown while attempting to terminate ADOS authenticator with AAID: " + currentAuthenticatorModel().getAaid());
			SdkLogger.error(SdkLogger.getStackTrace(e));

			getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
 		}

		return result;
	}

}
