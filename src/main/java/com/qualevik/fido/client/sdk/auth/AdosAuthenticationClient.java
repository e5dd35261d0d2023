/*
 * Runs the ADoS part of an authentication once authenticators are filtered. With exactly one
 * candidate key it signs an assertion on a background task, turns it into a JSON message and hands
 * it to the app callback as server data. Otherwise it first asks the user to choose an account.
 * The server's reply comes back through onServerAuthenticateComplete, whose status picks one path:
 * end the authenticator and carry on, re-capture user data from the reply, or report a lockout or
 * other error. The current candidate's SDK authenticator serves both as the Authenticator and as
 * the BundleListener that receives re-capture bundles.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.AsyncTask;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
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

/**
 * Authentication operation this class is required to perform ADoS related authentication.
 *
 */
public class AdosAuthenticationClient extends AuthenticationOperation implements IServerDataAuthenticateCallback {

	private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private SendCaptureDataTask captureTask;

	/**
	 * Adds the "dek" bytes only when the "com.qualevik.sdk.ados.decChain" value is present.
	 * Otherwise the bundle is left unchanged.
	 */
	protected void addDekToBundle(Bundle bundle) {
		String encryptedKey = SdkFacade.getDelegate().getStringOrDefault("com.qualevik.sdk.ados.decChain", null);
		if (encryptedKey != null) {
			bundle.putByteArray("dek", com.qualevik.fido.client.sdk.dek.DekProvider.getDek());
		}
	}

	@Override
	protected void reportError(Error error) {
		// Report the error, then terminate the authenticator without further action.
		getListener().onError(error);
		// The listener has already been told of the error, so termination is given a null message,
		// false and an empty completion callback: nothing is left to do afterwards.
		terminateAuthenticator(null, false, new Authenticator.CompletionCallback() {
			@Override
			public void onComplete() {
			}
		});
	}

	/**
	 * Builds a response-header bundle from the server's JSON reply and passes it straight to the
	 * current authenticator's BundleListener. A failure is reported as UNEXPECTED_ERROR through
	 * the listener, without ending the authenticator.
	 */
	protected void recaptureUserData(final String jsonMsg) {
		try {
			SdkLogger.info("Attempt to recapture user data using ADoS authenticator with AAID: " + getAuthenticatorModel().getAaid());
			Bundle bundle = SdkFacade.getDelegate().getResponseHeaderBundle(jsonMsg, getAuthenticatorModel().getAaid());
			runAuthentication().onResult(bundle);
		} catch (final Exception e) {
			SdkLogger.error("Exception thrown while attempting to perform recapture with AAID: " + getAuthenticatorModel().getAaid());
			SdkLogger.error(SdkLogger.getStackTrace(e));
			getListener().onError(wrapError(Error.UNEXPECTED_ERROR));
		}
	}

	@Override
	protected Bundle buildAuthBundle() throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		Bundle bundle = super.buildAuthBundle();
		// Adds the dek after the base bundle is built, so it appears only in ADoS bundles.
		addDekToBundle(bundle);
		return bundle;
	}

	protected BundleListener runAuthentication() {
		// The current candidate's SDK authenticator must implement BundleListener, or this cast
		// throws ClassCastException.
		return ((BundleListener) (getCurrentCandidate().registeredAuthenticator.getAuthenticator().getSdkAuthenticator()));
	}

	@Override
	protected Authenticator createAuthenticator() {
		// Returns the same object as runAuthentication, so the authenticator that is started is
		// also the one that later receives re-capture bundles.
		return runAuthentication();
	}

	@Override
	protected void proceedAfterFilter() {
		// Capture data is available.
		SdkLogger.info("Authentication complete. ADoS capture data available.");
		// A single key goes straight to signing. Zero or several keys go to the account chooser,
		// with this client as callback, so the choice comes back in onChooseAccountComplete.
		if (candidateKeys.size() == 1) {
			captureTask = new SendCaptureDataTask();
			captureTask.execute();
		} else {
			// Let the user choose which account to use.
			getContext().callback.chooseAccount(getContext().accountManager.toAccountInfos(candidateKeys), this);
		}
	}

	@Override
	public void onChooseAccountComplete(final AccountInfo accountInfo) {
		if (accountInfo == null) {
			// Authentication has been cancelled.
			SdkLogger.error("User cancelled account selection");
			reportError(Error.USER_CANCELLED);
		} else {
			try {
				SdkLogger.info("User selected account: " + accountInfo.getUserName());
				// Filter candidate key ids by this selected user name.
				candidateKeys = getContext().accountManager.filterKeysByAccount(candidateKeys, accountInfo);
				captureTask = new SendCaptureDataTask();
				captureTask.execute();
			} catch (final UafProcessingException e) {
				SdkLogger.error("Choose account complete failed. Error: [" + e.getError() + "]");
				getListener().onError(wrapError(e.getError()));
			} catch (final Exception e) {
				SdkLogger.error("Choose account complete exception.");
				SdkLogger.error(SdkLogger.getStackTrace(e));
				getListener().onError(wrapError(Error.UNEXPECTED_ERROR));
			}
		}
	}

	/**
	 * This class is used to create the ADoS capture data (containing biometric data) message and send it to the
	 * backend ADoS server for processing.
	 */
	protected class SendCaptureDataTask extends AsyncTask<Void, Void, Error> {

		@Override
		protected Error doInBackground(Void... params) {
			return sendCaptureData(params);
		}

		/**
		 * Runs on the background thread. It signs the final challenge with the first candidate
		 * key, using its decoded key id and account name, for the current candidate only. Every
		 * failure becomes the returned Error instead of being thrown, so onPostExecute always
		 * receives a result.
		 */
		protected Error sendCaptureData(Void... params) {
			Error ret = Error.NO_ERROR;
			try {
				// Create assertion step.
				AssertionStep assertionPartStep = new AssertionSigner(getContext().finalChallenge, UafMessageUtils.uafDecodeKeyId(candidateKeys.get(0).getKeyId()), candidateKeys
						.get(0).getAccountName());
				// A one-element list, so only the current candidate is processed, not every
				// candidate.
				final List awaitingAuthList = new ArrayList<>(1);
				awaitingAuthList.add(getCurrentCandidate());
				assertionPartStep.processAuthenticators(awaitingAuthList);
			} catch (final UafProcessingException e) {
				SdkLogger.error("Send capture data task failed. Error: [" + e.getError() + "]");
				ret = e.getError();
			} catch (final Throwable e) {
				SdkLogger.error("Exception thrown during send capture data task.");
				SdkLogger.error(SdkLogger.getStackTrace(e));
				ret = Error.UNEXPECTED_ERROR;
			}
			return ret;
		}

		/**
		 * Runs on the UI thread after a successful send. It passes this outer client as the
		 * server-data callback, so the server's answer arrives in onServerAuthenticateComplete.
		 */
		protected void dispatchCaptureData() {
			try {
				String message = createCaptureDataMessage();
				SdkLogger.info("**** CAPTURE DATA MESSAGE ****");
				SdkLogger.info("Capture data message length: " + message.length());
				getContext().callback.onServerData(message, AdosAuthenticationClient.this);
			} catch (final Exception e) {
				SdkLogger.error("Exception thrown while attempting to create capture data.");
				SdkLogger.error(SdkLogger.getStackTrace(e));
				reportError(wrapError(Error.UNEXPECTED_ERROR));
			}
		}

		@Override
		protected void onCancelled() {
			// Clears the reference so a later task can be held in its place.
			captureTask = null;
		}

		@Override
		protected void onPostExecute(final Error result) {
			onCaptureDataSent(result);
		}

		protected void onCaptureDataSent(final Error result) {
			captureTask = null;
			SdkLogger.info("Send Capture Data post execute");
			// A code of 0 counts as success. Any other code is reported through reportError.
			if (result.getCode() == 0) {
				dispatchCaptureData();
			} else {
				SdkLogger.error("Send capture data error. Code: " + result.getCode() + ". Message: " + result.getMessage());
				reportError(wrapError(result));
			}
		}

		/**
		 * Creates an ADoS capture data message based on the current ADoS authenticator.
		 *
		 * @return Returns a JSON representation of the authentication response message.
		 */
		protected String createCaptureDataMessage() {
			SdkLogger.info("Create capture data message");
			// Builds one response from the current request message, the final challenge and the
			// current candidate's assertion. It is wrapped in a one-element array so the JSON is
			// an array, for example "[{...}]".
			final AuthenticationResponse authAssertion = AuthenticationResponseFactory.create(getContext().getCurrentMessage(), getContext().finalChallenge, java.util.Collections.singletonList(getCurrentCandidate().assertion));
			final AuthenticationResponse[] responseArray = {authAssertion};
			return gson.toJson(responseArray);
		}
	}

	/**
	 * Called after sending out an ADoS server data authentication request.
	 */
	@Override
	public void onServerAuthenticateComplete(final String jsonMsg, final short status) {
		// Only 1200, 1501 and 1493 have their own handling. Every other status ends the
		// authenticator and reports UNEXPECTED_ERROR.
		switch (status) {
			case 1200: {
				// CONTINUE AUTH
				SdkLogger.info("ADoS authentication completed successfully.");
				// Now we need to terminate the current authenticator before we complete and start the next operation (e.g choose account).
				terminateAuthenticator(jsonMsg, true, new Authenticator.CompletionCallback() {
					@Override
					public void onComplete() {
						// chooseAccountOrSign runs only after termination with the server message
						// has finished.
						chooseAccountOrSign();
					}
				});
				break;
			}
			case 1501: {
				// RECAPTURE
				SdkLogger.info("ADoS authentication failed with a user auth failure.");
				SdkLogger.info("ADoS response: " + jsonMsg);
				// Update the retry counts.
				updateAttemptCount(runAuthentication(), null);
				// User data is re-captured only when shouldContinueNext() is false. Otherwise this
				// case does nothing more.
				if (!shouldContinueNext()) {
					// Capture user data here.
					recaptureUserData(jsonMsg);
				}
				break;
			}
			case 1493: {
				// LOCKED
				SdkLogger.error("ADoS authentication failed because the authenticator is locked");
				terminateAuthenticator(null, false, new Authenticator.CompletionCallback() {
					@Override
					public void onComplete() {
						// Unlike reportError, the lockout is reported only after the authenticator
						// has finished terminating.
						getListener().onError(wrapError(Error.USER_LOCKOUT));
					}
				});
				break;
			}
			default: {
				// ERROR
				SdkLogger.error("ADoS authentication failed with error code: " + status);
				terminateAuthenticator(null, false, new Authenticator.CompletionCallback() {
					@Override
					public void onComplete() {
						getListener().onError(wrapError(Error.UNEXPECTED_ERROR));
					}
				});
				break;
			}
		}
	}
}
