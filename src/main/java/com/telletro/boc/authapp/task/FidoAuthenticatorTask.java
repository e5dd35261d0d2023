package com.telletro.boc.authapp.task;

import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.core.IUafDiscoverCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.http.AuthAppLauncher;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.FioCheckAuthenticatorAvailableResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;
import com.telletro.boc.sotp.model.SoftTokenDeviceVerifyResponse;
import com.telletro.boc.sotp.task.DeviceVerifyTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Task to check the available authenticators on the handset.
 */
public class FidoAuthenticatorTask
		extends AsyncTask<Void, Void, RelyingPartyResponse<FioCheckAuthenticatorAvailableResponse>> {

	/**
	 * Name of the private file whose presence switches discovery to device verification instead of
	 * authenticator filtering.
	 */
	private final String preOtpFileName = "encPreOtp";

	private IOperationErrorCallback onError;

	/**
	 * The callback instance to invoke upon completion.
	 */
	private IAuthenticatorCheckResult onResult;

	/**
	 * This method checks to see if a file exists in the internal storage.
	 *
	 * @param filename
	 *            The filename to check.
	 * @return true if the file exists.
	 */
	private boolean fileExists(String filename) {
		// getFileStreamPath resolves the name inside the app's private files directory.
		File file = FidoSdkHolder.getContext().getFileStreamPath(filename);
		if (file == null || !file.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * This method checks for presence of a third party authenticator.
	 *
	 * @param affAuths
	 *            The list of authenticators.
	 * @return true if there is a third party authenticator.
	 */
	private boolean hasThirdPartyAuthenticator(Authenticator[] affAuths) {
		boolean thirdParty = false;
		for (Authenticator auth : affAuths) {
			// Any AAID outside the "D409#" prefix counts as third party. The loop stops at the
			// first one, and an empty array gives false.
			if (!auth.getAaid().startsWith("D409#")) {
				thirdParty = true;
				break;
			}
		}
		return thirdParty;
	}

	@Override
	protected RelyingPartyResponse<FioCheckAuthenticatorAvailableResponse> doInBackground(Void... args) {
		// Both server and communication failures become an error response instead of an exception,
		// so onPostExecute always receives a result.
		try {
			FioCheckAuthenticatorAvailableResponse response = FidoSdkHolder.getAuthStateHandler()
					.checkAuthenticatorAvailable();
			return new RelyingPartyResponse<>(response);
		} catch (ServerError error) {
			return new RelyingPartyResponse<>(error.getError());
		} catch (CommunicationsException e) {
			return new RelyingPartyResponse<>(e.getError());
		}

	}

	public IOperationErrorCallback getOnError() {
		return onError;
	}

	public IAuthenticatorCheckResult getOnResult() {
		return onResult;
	}

	@Override
	protected void onPostExecute(RelyingPartyResponse<FioCheckAuthenticatorAvailableResponse> result) {
		super.onPostExecute(result);
		// A failed server check goes only to the error callback, and discovery is never started.
		if (!result.isSuccessful()) {
			if (getOnError() != null) {
				getOnError().onError(result.getError());
			}
			return;
		}
		final FioCheckAuthenticatorAvailableResponse authenticatorCheckResult = result.getResponse();

		// The result callback is invoked only from inside this discovery callback.
		FidoSdkHolder.getFidoSdk().discover(new IUafDiscoverCallback() {
			@Override
			public void onUafDiscoverComplete(DiscoveryData discoveryData) {
				boolean match = false;
				List<List<String>> matchedAaids = new ArrayList<List<String>>();
				Authenticator[] affAuths = discoveryData.getAvailableAuthenticators();

				// If the pre-OTP file exists, verify the device first
				if (fileExists(preOtpFileName)) {
					// When the file exists, the D409#0101 and D409#0102 filtering below is
					// skipped. A null response and a false result both end the check with an error
					// before any AAID matching.
					DeviceVerifyTask verifyTask = new DeviceVerifyTask(FidoSdkHolder.getContext());
					SoftTokenDeviceVerifyResponse verifyResponse = verifyTask.process();
					if (verifyResponse == null) {
						getOnError().onError(Error.DEVICE_CHECKING_ERROR);
						return;
					}
					if (!verifyResponse.getResult()) {
						getOnError().onError(new Error(verifyResponse.getCode(), verifyResponse.getMessage()));
						return;
					}
				} else {
					// Drop the D409#0101 and D409#0102 authenticators when a third party authenticator is
					// present or the device is not in the device list.
					List<Authenticator> authenticators = new ArrayList<>();
					// Filtering keeps the order of the remaining authenticators. For example,
					// [D409#0101, D409#0102, X] becomes [X].
					if (hasThirdPartyAuthenticator(affAuths) || !AuthAppLauncher.isInDeviceList(
							FidoSdkHolder.getContext())) {
						for (Authenticator auth : affAuths) {
							if (auth.getAaid().equals("D409#0101") || auth.getAaid()
									.equals("D409#0102")) {
								continue;
							}
							authenticators.add(auth);
						}
						affAuths = new Authenticator[authenticators.size()];
						for (int i = 0; i < authenticators.size(); i++) {
							affAuths[i] = authenticators.get(i);
						}
					}
				}

				// check all our AAIDs.
				if (authenticatorCheckResult != null && authenticatorCheckResult.getAaids() != null &&
					affAuths != null) {
					// For each supported set of AAIDs...
					List<List<String>> aaids = authenticatorCheckResult.getAaids();
					// A policy set matches only when every AAID in it is found among the available
					// authenticators. For example, set [A, B] against available [A, B, C] gives
					// matchCount 2 == size 2, so it matches. Against [A, C] it gives 1, so it does
					// not.
					for (int i = 0; i < aaids.size(); i++) {
						int matchCount = 0;
						// For each AAID...
						for (int j = 0; j < aaids.get(i).size(); j++) {
							// Check available aaids for a match
							for (Authenticator supportedAuthenticator : affAuths) {
								if (supportedAuthenticator.getAaid().equals(aaids.get(i).get(j))) {
									// found supported authenticator
									matchCount++;
									break;
								}
							}
						}
						// An empty set has size 0 and always matches. A repeated AAID in a set is
						// counted once for each occurrence.
						if (matchCount == aaids.get(i).size()) {
							matchedAaids.add(aaids.get(i));
							match = true;
						}
					}
				}

				// onResult only ever receives hasMatch true. No match is reported as
				// AUTHENTICATOR_NOT_FOUND instead.
				if (!match) {
					getOnError().onError(Error.AUTHENTICATOR_NOT_FOUND);
				} else {
					if (onResult != null) {
						onResult.onResult(true, matchedAaids);
					}
				}

			}

			// A discovery failure is forwarded with the SDK's own code and message.
			@Override
			public void onUafDiscoverFailed(int errorCode, String errorMessage) {
				if (getOnError() != null) {
					getOnError().onError(new Error(errorCode, errorMessage));
				}
			}
		});
	}

	public void setOnError(IOperationErrorCallback error) {
		onError = error;
	}

	/**
	 * @param callback
	 *            The callback instance to invoke upon completion.
	 */
	public void setOnResult(IAuthenticatorCheckResult callback) {
		onResult = callback;
	}

	/**
	 * This interface is used as a callback to indicate results.
	 */
	public interface IAuthenticatorCheckResult {
		/**
		 * Callback to indicate results.
		 *
		 * @param matchedAaids
		 *            The matched AAIDs.
		 * @param hasMatch
		 *            A boolean value which indicates if authenticators are available to satisfy policy requirements.
		 */
		void onResult(boolean hasMatch, List<List<String>> matchedAaids);
	}
}
