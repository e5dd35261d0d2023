/*
 * Starts a UAF authentication. Each authenticate overload wraps its callback and calls
 * startAuthentication. That method ignores the call while a previous flow is running, rejects a
 * null request or an uninitialised SDK, resets the shared AuthenticationState and launches
 * FilterAuthenticatorsTask. The task parses the request in the background, picks the most
 * preferred message, works out the appId and final challenge, and filters the registered
 * authenticators by policy and by request. Back on the UI thread it either reports the error or
 * hands the state and filter result to an authentication session. The session's listener relays
 * events to the wrapped callback and clears asyncRunning when the flow ends, which lets a new
 * authentication start.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.AsyncTask;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.BackupAuthenticatorInfo;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationExCallback;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.policy.AuthenticatorRegConverter;
import com.qualevik.fido.client.sdk.policy.OperationContext;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.CallbackWrapper;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.uaf.keystore.KeyPairStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Authentication operation: filters the available authenticators for a UAF request and starts the authentication flow.
 */
public class UafAuthenticationClient implements AuthenticationLauncher, IUafCancellableClientOperation {

	private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Set just before the task runs. It is cleared on a filter error, on cancellation, and when
	 * the session finishes, completes or fails.
	 */
	private boolean asyncRunning = false;
	/**
	 * Replaced on every start, and shared by the filter task and the session listener.
	 */
	private AuthenticationState authState;
	private FilterAuthenticatorsTask authenticatorTask;
	/**
	 * Set only in startFiltering, so cancelAuthenticationUI does nothing before a session exists.
	 */
	private CancellableAuthentication authenticationUi;

	// Creates a fresh state for a new authentication.
	private void setupState(CallbackWrapper callback, boolean saveState) {
		authenticatorTask = null;
		authState = new AuthenticationState();
		authState.callback = callback;
		authState.accountManager = new AuthAccountManager();
		authState.retriesCounter = new UserRetriesCounter();
		authState.adosAllowed = saveState;
		// Runs before the filter task starts, so the task always sees a freshly cleared KeyPairStore.
		KeyPairStore.getInstance().clear();
	}

	private void startAuthentication(final String authenticationRequest, final Bundle authBundle, final IFidoSdk.AuthenticatorFilter authenticatorFilter, final CallbackWrapper callback,
	                                 final boolean saveState) {
		SdkLogger.info("**************************");
		SdkLogger.info("SDK UAF AUTHENTICATE START");
		SdkLogger.info("**************************");
		// A call made while a flow is running only logs and returns. Its callback is never
		// notified.
		if (!asyncRunning) {
			SdkLogger.info("Async task not running, go ahead...");
			// Check we have a request to process.
			if (!validateRequest(authenticationRequest, callback)) {
				return;
			}
			// Check the SDK has been initialized.
			if (!SdkContext.getInstance().isInitialised()) {
				callback.onUafAuthenticationFailed(Error.SDK_NOT_INITIALISED);
				return;
			}
			// State must be reset before the task is created, because the task reads and writes
			// authState.
			setupState(callback, saveState);
			authenticatorTask = new FilterAuthenticatorsTask(authenticationRequest, authBundle, authenticatorFilter);
			// Set before execute, so a second call arriving while the task is queued is already
			// refused.
			asyncRunning = true;
			authenticatorTask.execute();
		} else {
			SdkLogger.info("Async task running, do nothing.");
		}
	}

	/**
	 * Validates the UAF authentication request to ensure that a message has been supplied.
	 *
	 * @param request  The JSON UAF message to validate.
	 * @param callback The callback that should be notified of an authentication error.
	 * @return Returns true if the request was valid, false otherwise.
	 */
	private boolean validateRequest(final String request, final CallbackWrapper callback) {
		// Only null is rejected here. An empty string passes and is left to message validation in
		// the background task.
		if (request == null) {
			SdkLogger.error("authenticationRequest is null");
			callback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void authenticate(final String authenticationRequest, final Bundle authBundle, final IFidoSdk.AuthenticatorFilter authenticatorFilter, final AuthenticationCallback authenticationCallback) {
		// A null callback throws at once, before any state is changed, instead of being reported
		// through a callback.
		if (null == authenticationCallback) {
			throw new NullPointerException("authenticationCallback is null");
		}
		// saveState is true here and for the Ex callback, false for IUafAuthenticationCallback. It
		// is stored as authState.adosAllowed.
		startAuthentication(authenticationRequest, authBundle, authenticatorFilter, new CallbackWrapper(authenticationCallback), true);
	}

	@Override
	public void authenticate(final String authenticationRequest, final Bundle authBundle, final IFidoSdk.AuthenticatorFilter authenticatorFilter, final IUafAuthenticationCallback authenticationCallback) {
		if (null == authenticationCallback) {
			throw new NullPointerException("authenticationCallback is null");
		}
		startAuthentication(authenticationRequest, authBundle, authenticatorFilter, new CallbackWrapper(authenticationCallback), false);
	}

	@Override
	public void authenticate(final String authenticationRequest, final Bundle authBundle, final IFidoSdk.AuthenticatorFilter authenticatorFilter,
	                         final IUafAuthenticationExCallback authenticationCallback) {
		if (null == authenticationCallback) {
			throw new NullPointerException("authenticationCallback is null");
		}
		startAuthentication(authenticationRequest, authBundle, authenticatorFilter, new CallbackWrapper(authenticationCallback), true);
	}

	@Override
	public void cancelAuthenticationUI() {
		if (authenticationUi != null) {
			authenticationUi.cancelAuthenticationUI();
		}
	}

	/**
	 * This class is used to obtain the list of authenticators from the SDK and filter them using the authenticator filter and the authentication request UAF message.
	 */
	private class FilterAuthenticatorsTask extends AsyncTask<Void, Void, Error> {

		private final String requestJson;
		private final Bundle bundle;
		private final IFidoSdk.AuthenticatorFilter filter;
		/**
		 * Written in the background by prepareAuthentication and read on the UI thread in
		 * startFiltering, after onPostExecute.
		 */
		private OperationContext filterResult;

		FilterAuthenticatorsTask(String request, final Bundle bundle, final IFidoSdk.AuthenticatorFilter filter) {
			this.requestJson = request;
			this.filter = filter;
			this.bundle = bundle;
		}

		private void startFiltering() {
			// The session is chosen from the current message, which is the most preferred one
			// picked during preparation.
			authenticationUi = AuthenticationSessionFactory.create(authState.getCurrentMessage());
			authenticationUi.startAuthentication(authState, filterResult, new AuthenticationEventListener() {
				@Override
				public void onAuthenticationFinished() {
					// The authentication flow is finishing; a new authentication may now be started.
					asyncRunning = false;
				}
				@Override
				public void onAuthenticationAttemptFailed(Authenticator authenticator, Bundle info) {
					authState.callback.onAuthenticationAttemptFailed(authenticator, info);
				}
				@Override
				public void onUafAuthenticationComplete(String response) {
					// Alert callback that authentication was successful.
					asyncRunning = false;
					authState.callback.onUafAuthenticationComplete(response);
				}
				@Override
				public void onUafAuthenticationFailed(Error error) {
					// Alert callback that authentication failed.
					asyncRunning = false;
					// Compared by code. A chosen backup authenticator goes to
					// onChooseBackupAuthenticator, carrying the authenticator from the error,
					// instead of being reported as a failure.
					if (error.getCode() == Error.BACKUP_AUTHENTICATOR_CHOSEN.getCode()) {
						BackupAuthenticatorInfo backupAuthenticatorInfo = new BackupAuthenticatorInfo();
						backupAuthenticatorInfo.setAuthenticator(error.getAuthenticator());
						authState.callback.onChooseBackupAuthenticator(backupAuthenticatorInfo);
					} else {
						authState.callback.onUafAuthenticationFailed(error);
					}
				}
				@Override
				public void onUserLockWarning() {
					authState.callback.onUserLockWarning();
				}
			});
		}

		@Override
		protected Error doInBackground(Void... params) {
			return prepareAuthentication(params);
		}

		/**
		 * Every failure becomes the returned Error, so onFilterResult always receives a result.
		 */
		protected Error prepareAuthentication(Void... params) {
			final AuthenticatorRegConverter converter = SdkContext.getInstance().getAuthenticatorRegConverter();
			Error ret = Error.NO_ERROR;
			SdkLogger.info("Authentication: " + requestJson);
			try {
				final UafProtocolMessageBase[] msgs = UafMessageUtils.validateUafMessage(requestJson, UafMessageUtils.OpDirection.Request, Operation.Auth, true);
				// At least one message is required. Zero messages give PROTOCOL_ERROR.
				if (msgs.length == 0) {
					SdkLogger.error("Invalid number of UAF messages in the request.");
					throw new UafProcessingException(Error.PROTOCOL_ERROR);
				}
				// If a message is not an AuthenticationRequest, the cast throws. The Throwable
				// handler then turns that into UNEXPECTED_ERROR.
				authState.messages = (AuthenticationRequest[]) msgs;
				authState.messageIndex = UafMessageUtils.getMostPreferredMessageIndex(authState.messages);
				authState.authBundle = bundle;
				final AuthenticationRequest request = authState.getCurrentMessage();
				UafMessageUtils.processOneShotMessage(request);
				SdkFacade.initialize(request.header.exts);
				// AppID
				if ((request.header.appID != null) && (request.header.appID.length() != 0)) {
					authState.appId = request.header.appID;
				} else {
					authState.appId = UafMessageUtils.getFacetId(SdkContext.getInstance().getContext());
				}
				// Built from the appId chosen above, so a request without an appID gets a
				// challenge bound to the facet ID.
				final String finalChallenge = UafMessageUtils.createFinalChallenge(authState.appId, request.challenge, gson);
				authState.finalChallenge = finalChallenge;
				// Two passes: the registered authenticators are first filtered by policy, appId
				// and the caller's filter, then by the request itself. An empty result gives
				// NO_SUITABLE_AUTHENTICATOR.
				filterResult = converter.filterByPolicy(AuthenticatorRegistry.getInstance().getAuthenticators(), request.policy, authState.appId, filter, null);
				filterResult = converter.filterByRequest(filterResult, request);
				// Check that we have found at least one valid authenticator.
				if (filterResult.getAuthenticators().length == 0) {
					SdkLogger.error("No suitable authenticators found.");
					throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
				}
			} catch (final UafProcessingException e) {
				SdkLogger.error("Authentication failed. Error: [" + e.getError() + "]");
				ret = e.getError();
			} catch (final Throwable e) {
				SdkLogger.error("Exception thrown during authentication");
				SdkLogger.error(SdkLogger.getStackTrace(e));
				ret = Error.UNEXPECTED_ERROR;
			}
			return ret;
		}

		@Override
		protected void onCancelled() {
			// Clears the guard so a cancelled task does not block later authentications.
			asyncRunning = false;
			authenticatorTask = null;
		}

		@Override
		protected void onPostExecute(final Error result) {
			onFilterResult(result);
		}

		protected void onFilterResult(Error result) {
			authenticatorTask = null;
			SdkLogger.info("Authentication filter authenticators post execute");
			// Having filtered the authenticators we should report if we are near locking the user account.
			if (1 == authState.retriesCounter.getRemaining()) {
				authState.callback.onUserLockWarning();
			}
			if (result.getCode() == 0) {
				startFiltering();
			} else {
				SdkLogger.error("Filter authenticators error. Code: " + result.getCode() + ". Message: " + result.getMessage());
				// The guard is cleared before the failure callback, so that callback may start a
				// new authentication.
				asyncRunning = false;
				authState.callback.onUafAuthenticationFailed(result);
			}
		}
	}
}
