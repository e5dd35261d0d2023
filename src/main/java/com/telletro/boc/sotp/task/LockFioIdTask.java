/*
 * Locks the user's FIDO identity on the server through a UAF authentication round trip. process()
 * fetches a UAF authentication request for the stored request id and keeps it in pendingResponse.
 * authenticateFido() then has the FIDO SDK sign it and posts the signed message back through
 * lockFioId, so process() has to run first. Completion, failure and a missing match for account or
 * authenticator all lead to deregisterAuthenticators(). That method re-enrols, deregisters any
 * stored key, and then wipes stored preferences, keystore keys and the cached file.
 */
package com.telletro.boc.sotp.task;

import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.model.fidoid;
import com.telletro.boc.sotp.util.KeyStoreHelper;
import com.telletro.boc.sotp.model.SoftTokenLockFioIdRequestResponse;
import com.telletro.boc.sotp.model.SoftTokenLockFioIdResponse;
import com.telletro.boc.sotp.model.SoftTokenLockFioIdResponseResponse;

import java.util.concurrent.ExecutionException;

public class LockFioIdTask {

	/**
	 * A group of authenticators is chosen only if it holds exactly one authenticator and its AAID
	 * equals one of these, ignoring case.
	 */
	private static final String[] allowedAaids = {"D409#0601", "D409#0602"};
	/**
	 * Name of the app-private file that clearLocalData deletes.
	 */
	private final String encPreOtpFileName = "encPreOtp";
	private fidoid fidoId;
	/**
	 * Created by process() and carried into the SDK callbacks, where the signed message replaces
	 * the request text; the failure callback sets it to null.
	 */
	private SoftTokenLockFioIdResponse pendingResponse;

	public LockFioIdTask(String authReqId) {
		this.fidoId = new fidoid(authReqId);
	}

	private void authenticateFido() {

		// The SDK drives the callbacks below in turn: account choice, authenticator choice, then
		// either completion or failure.
		FidoSdkHolder.getFidoSdk().authenticate(pendingResponse.getFidoAuthenticationResponse(), new IUafAuthenticationCallback() {
			@Override
			public void chooseAccount(AccountInfo[] accountInfos, IChooseAccountCallback callback) {

				String userName = AppPreferences.getFioKey();

				// A blank stored name fails the choice without deregistering, unlike the no-match
				// path below.
				if (AppPreferences.isBlank(userName)) {
					callback.onChooseAccountFailed("Invalid Registration Information. Please re-register.");
					return;
				}

				if (accountInfos != null) {
					for (AccountInfo info : accountInfos) {
						// Null entries are skipped and names are compared ignoring case, so
						// "Alice" matches a stored "alice".
						if (info != null && userName.equalsIgnoreCase(info.getUserName())) {
							callback.onChooseAccountComplete(info);
							return;
						}
					}
				}
				// Reaching here means no listed account matched; local registration is torn down
				// before the failure is reported.
				deregisterAuthenticators();
				callback.onChooseAccountFailed("No Accounts Available");
			}

			@Override
			public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) { }

			@Override
			public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {

				if (authenticators != null) {
					for (Authenticator[] list : authenticators) {
						// Groups that offer more than one authenticator are never chosen, even if
						// one of them has an allowed AAID.
						if (list.length == 1) {
							final String aaid = list[0].getAaid();
							for (String allowedAaid : allowedAaids) {
								if (allowedAaid.equalsIgnoreCase(aaid)) {
									callback.onChooseAuthenticatorComplete(new Authenticator[][] {list});
									return;
								}
							}
						}
					}
				}
				deregisterAuthenticators();
				callback.onChooseAuthenticatorFailed( "No Authenticators Available" );
			}

                                @Override
                                public void displayTransaction(Transaction transaction, IDisplayTransactionCallback iDisplayTransactionCallback) {

                                }

                                @Override
			public void onUafAuthenticationComplete(String fidoResponse) {

				// Writing the signed message into the object that carried the request keeps its
				// request id, so lockFioId sends both together.
				pendingResponse.setFidoAuthenticationResponse(fidoResponse);

				try {
					if (pendingResponse != null) {
						// get() blocks the calling thread until doInBackground returns; a
						// communication or server error is printed and yields null.
						final SoftTokenLockFioIdResponseResponse response = new AsyncTask<Void, Void, SoftTokenLockFioIdResponseResponse>() {
							@Override
							protected SoftTokenLockFioIdResponseResponse doInBackground(Void... params) {
								try {
									return FidoSdkHolder.getAuthStateHandler().lockFioId(pendingResponse);
								} catch (CommunicationsException ce) {
									ce.printStackTrace();
								} catch (ServerError se) {
									se.printStackTrace();
								}
								return null;
							}
						}.execute().get();

						// When the result is null, nothing is reported to the SDK, but
						// deregistration below still runs.
						if (response != null) {
							// The server's response code is narrowed to a short for the SDK.
							FidoSdkHolder.getFidoSdk().notifyUafResult(response.getFidoAuthenticationResponse(), response.getFidoResponseCode().shortValue());
						}
					}
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				// Runs whether or not the lock call succeeded, so a completed authentication
				// always ends with local data removed.
				deregisterAuthenticators();
			}

			@Override
			public void onUafAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error error) {
				pendingResponse = null;
				deregisterAuthenticators();
			}
		});
	}

	private void deregisterAuthenticators() {

		try {
			// The fixed AAID is re-enrolled before deregistration; any processing exception is
			// only printed, and the code continues.
			FidoSdkHolder.getFidoSdk().reenrol("D409#0302", AppPreferences.getFioKey(), AppPreferences.getAppId());
		} catch (UafProcessingException ie) {
			ie.printStackTrace();
		}

		// Without a stored key id there is nothing to deregister, so only local data is cleared.
		if (!AppPreferences.isBlank(AppPreferences.getKeyId())) {
			// Builds a UAF version 1.0 Dereg message by splicing the stored app id, AAID and key
			// id into JSON text.
			final String request = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\"" + AppPreferences.getAppId() + "\"},\"authenticators\":[{\"aaid\":\"" + AppPreferences.getNativeAaid() + "\",\"keyID\":\"" + AppPreferences.getKeyId() + "\"}]}]";
			FidoSdkHolder.getFidoSdk().deregister(request, new IUafDeregistrationCallback() {
				@Override
				public void onUafDeregistrationComplete() {
					clearLocalData();
				}

				@Override
				public void onUafDeregistrationFailed(int errCode, String errMsg) {
					// Even if deregistration fails, clear local data.
					clearLocalData();
				}
			});
		} else {
			clearLocalData();
		}
	}

	/**
	 * Resets the stored offline attempt count to -1 alongside the nulled values and the two named
	 * keystore keys.
	 */
	private void clearLocalData() {
		AppPreferences.setFioKey(null);
		AppPreferences.setKeyId(null);
		AppPreferences.setPasscodeKeyId(null);
		AppPreferences.setAppId(null);
		AppPreferences.setNativeAaid(null);
		AppPreferences.setOfflineCurrentAttempts(-1);
		AppPreferences.setBlackListAuthenticator(null);
		KeyStoreHelper.deleteKey("POTP_RSA_KEY");
		KeyStoreHelper.deleteKey("OT_RSA_KEY");
		FidoSdkHolder.getContext().deleteFile(encPreOtpFileName);
	}

	public void process() {
		if (this.fidoId != null) {
			try {
				final SoftTokenLockFioIdRequestResponse response = new AsyncTask<Void, Void, SoftTokenLockFioIdRequestResponse>() {
					@Override
					protected SoftTokenLockFioIdRequestResponse doInBackground(Void... params) {
						try {
							return FidoSdkHolder.getAuthStateHandler().requestSoftTokenLock(fidoId);
						} catch (CommunicationsException ce) {
							ce.printStackTrace();
							return null;
						} catch (ServerError se) {
							se.printStackTrace();
							return null;
						}
					}
				}.execute().get();

				// The request text and request id must both be non-empty; otherwise nothing
				// further happens and no deregistration runs.
				if ((response != null) &&
						(response.getFidoAuthenticationRequest() != null && response.getFidoAuthenticationRequest().length() > 0) &&
						(response.getAuthenticationRequestId() != null && response.getAuthenticationRequestId().length() > 0)) {
					// pendingResponse must be set before authenticateFido(), because its callbacks
					// read it.
					pendingResponse = new SoftTokenLockFioIdResponse();
					pendingResponse.setFidoAuthenticationResponse(response.getFidoAuthenticationRequest());
					pendingResponse.setAuthenticationRequestId(response.getAuthenticationRequestId());
					authenticateFido();
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException ee) {
				ee.printStackTrace();
			}
		}
	}
}
