/*
 * Runs a two-stage FIDO UAF registration through the shared SDK and collects the results into one
 * FioRegResponse. The constructor fills in the device fields. process copies the FIO ID and both
 * challenge IDs from the server response, then starts the silent registration. The regular
 * registration starts only when the silent one completes, and its completion hands the filled
 * response to onSuccess. At each stage chooseAuthenticator picks a single authenticator by AAID;
 * any SDK failure, or a null server response, goes to onError, which may be unset.
 */
package com.telletro.boc.authapp.task;

import android.os.Build;

import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.telletro.boc.authapp.http.AuthAppLauncher;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.FioRegRequestResponse;
import com.telletro.boc.authapp.model.FioRegResponse;
import com.telletro.boc.authapp.model.Platform;

/**
 * This task handles a FIDO registration request.
 */
public class RegistrationRequestTask {
	/**
	 * This interface is used as a callback on a successful FIDO registration.
	 */
	public interface IRegistrationRequestSuccess {
		void onSuccess(FioRegResponse regResponse);
	}

	/**
	 * AAIDs accepted for the silent stage, compared ignoring case.
	 */
	private static final String[] silentAaids = new String[]{"D409#0601", "D409#0602"};
	/**
	 * AAIDs accepted for the regular stage when no third-party authenticator is offered and the
	 * device is on the device list.
	 */
	private static final String[] regAaids = new String[]{"D409#0101", "D409#0102"};

	private IOperationErrorCallback onError;

	private IRegistrationRequestSuccess onSuccess;

	private String[] aaids = regAaids;

	public IOperationErrorCallback getOnError() {
		return onError;
	}

	public IRegistrationRequestSuccess getOnSuccess() {
		return onSuccess;
	}

	/**
	 * Shared by both stages: the silent stage stores its response before the regular stage stores
	 * its own, so onSuccess receives both.
	 */
	private FioRegResponse regResponse;

	public RegistrationRequestTask(String cin, String channelCode, String token, String appId) {
		regResponse = new FioRegResponse();
		regResponse.setCin(cin);
		regResponse.setChannel(channelCode);
		regResponse.setBuildModel(Build.MODEL);
		regResponse.setAppId(appId);
		regResponse.setDeviceToken(token);
		regResponse.setPlatform(Platform.AOS);
	}

	private void startRegistration(final FioRegRequestResponse response) {
		FidoSdkHolder.getFidoSdk()
				.register(response.getFidoRegistrationRequest(), new IUafRegistrationCallback() {
					@Override
					public void onUafRegistrationComplete(String response) {
						regResponse.setFidoRegistrationResponse(response);
						if (getOnSuccess() != null) {
							getOnSuccess().onSuccess(regResponse);
						}
					}

					@Override
					public void onUafRegistrationFailed(com.qualevik.fido.client.sdk.core.Error error) {
						if (getOnError() != null) {
							getOnError().onError(new Error(error.getCode(), error.getMessage()));
						}
					}

					@Override
					public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators uiAuthenticators) {
					}

					@Override
					public void chooseAuthenticator(Authenticator[][] allocatedAuthenticators,
							final IChooseAuthenticatorCallback callback) {
						// An entry is chosen only when it holds exactly one authenticator. For
						// example, [[D409#0101], [X#1]] picks [X#1] because X#1 lacks the D409#
						// prefix. [[D409#0101], [D409#0102]] picks [D409#0101] on a listed device
						// and fails otherwise.
						if (allocatedAuthenticators != null) {
							//if 3rd party exists, we should register by it
							if (hasThirdPartyAuthenticator(allocatedAuthenticators)) {
								// When a third-party AAID exists only inside a multi-authenticator
								// entry, nothing is chosen here. The device-list branch is not
								// tried either, so the request fails.
								for (Authenticator[] auths : allocatedAuthenticators) {
									if (auths != null && auths.length == 1) {
										Authenticator auth = auths[0];
										if (auth != null && auth.getAaid() != null && !auth.getAaid().startsWith(
												"D409#")) {
											callback.onChooseAuthenticatorComplete(new Authenticator[][] {auths});
											return;
										}
									}
								}
							} else if (AuthAppLauncher.isInDeviceList(FidoSdkHolder.getContext())) {
								for (Authenticator[] auths : allocatedAuthenticators) {
									if (auths != null && auths.length == 1) {
										Authenticator auth = auths[0];
										for (String aaid : aaids) {
											if (aaid.equalsIgnoreCase(auth.getAaid())) {
												callback.onChooseAuthenticatorComplete(new Authenticator[][] {auths});
												return;
											}
										}
									}
								}
							}
						}
						// Reached whenever no entry was chosen, including when the array is null.
						callback.onChooseAuthenticatorFailed("No available authenticators");
					}
				});
	}

	/**
	 * This method checks for presence of a third party authenticator.
	 *
	 * @param allocatedAuthenticators
	 *		The list of authenticators.
	 * @return true if there is a third party authenticator.
	 */
	private boolean hasThirdPartyAuthenticator(Authenticator[][] allocatedAuthenticators) {
		boolean thirdParty = false;
		// break leaves only the inner loop; the flag stays true, so the result is unaffected.
		for (Authenticator[] auths : allocatedAuthenticators) {
			for (Authenticator auth : auths) {
				if (!auth.getAaid().startsWith("D409#")) {
					thirdParty = true;
					break;
				}
			}
		}
		return thirdParty;
	}

	private void startSilentRegistration(final FioRegRequestResponse response) {
		FidoSdkHolder.getFidoSdk().register(
				response.getFidoSilentRegistrationRequest(), new IUafRegistrationCallback() {
					@Override
					public void onUafRegistrationComplete(String silentResponse) {
						regResponse.setFidoSilentRegistrationResponse(silentResponse);
						// The regular registration starts only after the silent response is
						// stored, so the two stages never run at the same time.
						startRegistration(response);
					}

					@Override
					public void onUafRegistrationFailed(com.qualevik.fido.client.sdk.core.Error error) {
						// A failure in the silent stage ends the flow, and the regular stage is
						// never started.
						if (getOnError() != null) {
							getOnError().onError(new Error(error.getCode(), error.getMessage()));
						}
					}

					@Override
					public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators uiAuthenticators) {
					}

					@Override
					public void chooseAuthenticator(Authenticator[][] allocatedAuthenticators,
							final IChooseAuthenticatorCallback callback) {

						// The first single-authenticator entry whose AAID matches a silent AAID is
						// chosen; third-party authenticators are not considered at this stage.
						if (allocatedAuthenticators != null) {
							for (Authenticator[] auths : allocatedAuthenticators) {
								if (auths != null && auths.length == 1) {
									Authenticator auth = auths[0];
									for (String aaid : silentAaids) {
										if (aaid.equalsIgnoreCase(auth.getAaid())) {
											callback.onChooseAuthenticatorComplete(new Authenticator[][] {auths});
											return;
										}
									}
								}
							}
						}
						callback.onChooseAuthenticatorFailed("No Silent Authenticators found");
					}
				});
	}

	public void process(FioRegRequestResponse response) {
		if (response == null) {
			if (getOnError() != null) {
				// A null server response is reported as error 901, and no registration starts.
				getOnError().onError(new Error(901, "Unable to connect to the server.  Is the server running?"));
			}
		} else {
			regResponse.setFioId(response.getFioId());
			regResponse.setSilentRegistrationChallengeId(response.getSilentRegistrationRequestId());
			regResponse.setRegistrationChallengeId(response.getRegistrationRequestId());
			startSilentRegistration(response);
		}
	}

	public void setOnError(IOperationErrorCallback onError) {
		this.onError = onError;
	}

	public void setOnSuccess(IRegistrationRequestSuccess onSuccess) {
		this.onSuccess = onSuccess;
	}
}
