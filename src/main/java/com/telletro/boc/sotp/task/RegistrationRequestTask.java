/*
 * Builds a soft-token registration payload from device build details, then drives the FIDO SDK's
 * UAF registration from a server reply given to process. When the reply flags a new registration,
 * a silent registration runs first and its completion starts the regular registration. Otherwise
 * the previous authentication result is reported to the SDK and only the regular registration
 * runs. Each chooseAuthenticator callback filters the SDK's offered authenticator groups, by AAID
 * list or by group size depending on authType. The shared payload collects the SDK responses and
 * goes to the success callback with authType; SDK failures go to the error callback, so both
 * callbacks should be set before process is called.
 */
package com.telletro.boc.sotp.task;

import android.os.Build;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.Platform;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.sotp.model.DeviceInfo;
import com.telletro.boc.sotp.model.SoftTokenRegRequestResponse;
import com.telletro.boc.sotp.model.SoftTokenRegResponse;

public class RegistrationRequestTask {
    private IOperationErrorCallback errorCallback;
    private IRegistrationRequestSuccess successCallback;
    /**
     * Read only in the "F" selection branch; it starts as the primary list and no method in this
     * class reassigns it.
     */
    private String[] allowedAaids = primaryAaids;
    private String authType;
    /**
     * Outgoing payload handed to onSuccess: the constructor fills device fields, process copies
     * server ids, and the SDK callbacks add registration responses. Methods whose parameter is
     * also named response must reach this field through RegistrationRequestTask.this.response.
     */
    private SoftTokenRegResponse response = new SoftTokenRegResponse();

    public interface IRegistrationRequestSuccess {
        void onSuccess(SoftTokenRegResponse response, String authType);
    }

    /**
     * Fills the payload with caller ids plus Build values read at construction time, and keeps
     * authType for authenticator selection and for the success callback.
     */
    public RegistrationRequestTask(String asKey, String channel, String deviceToken, String appId, String authType) {
        response.setAsKey(asKey);
        response.setChannel(channel);
        response.setBuildModel(Build.MODEL);
        response.setAppId(appId);
        response.setDeviceToken(deviceToken);
        response.setPlatform(Platform.AOS);
        response.setDeviceInfo(new DeviceInfo());
        DeviceInfo deviceInfo = response.getDeviceInfo();
        // The release string is prefixed, so release "10" gives "AOS10"; a null release gives an
        // empty string rather than "AOSnull".
        deviceInfo.setOs( (Build.VERSION.RELEASE != null) ? ("AOS" + Build.VERSION.RELEASE) : "" );
        deviceInfo.setBrand(Build.MANUFACTURER);
        deviceInfo.setModel(Build.MODEL);
        deviceInfo.setAuthType(authType);
        deviceInfo.setAppId(appId);
        this.authType = authType;
    }

    /**
     * Silent-registration AAIDs, matched case-insensitively against single-authenticator groups.
     */
    private static final String[] silentAaids = {"D409#0601", "D409#0602"};

    /**
     * Used for authType "F" through allowedAaids.
     */
    private static final String[] primaryAaids = {"D409#0101", "D409#0102"};

    /**
     * Used for any authType other than "F" and "B".
     */
    private static final String[] secondaryAaids = {"D409#0301", "D409#0302"};

    /**
     * Sends the regular registration request from the server reply to the SDK; the SDK answers
     * through one of the callbacks below.
     */
    private void startRegistration(final SoftTokenRegRequestResponse response) {
        FidoSdkHolder.getFidoSdk().register(response.getFidoRegistrationRequest(), new IUafRegistrationCallback() {
            @Override
            public void onUafRegistrationComplete(String message) {
                // Writes into the outer payload, not the server reply parameter, so the silent
                // response stored earlier stays alongside it.
                RegistrationRequestTask.this.response.setFidoRegistrationResponse(message);
                if (getOnSuccess() != null) {
                    getOnSuccess().onSuccess(RegistrationRequestTask.this.response, authType);
                }
            }

            @Override
            public void onUafRegistrationFailed(Error error) {
                if (getOnError() != null) {
                    // SDK error code 5 is mapped to the predefined AUTHENTICATOR_NOT_FOUND error;
                    // every other code is wrapped with the SDK's own code and message.
                    if (error.getCode() == 5) {
                        getOnError().onError(com.telletro.boc.authapp.model.Error.AUTHENTICATOR_NOT_FOUND);
                    } else {
                        getOnError().onError(new com.telletro.boc.authapp.model.Error(error.getCode(), error.getMessage()));
                    }
                }
            }

            @Override
            public void chooseAuthenticator(Authenticator[][] availableAuthenicators, IChooseAuthenticatorCallback
                    chooseAuthenticatorCallback) {
                // Each success path hands back exactly one group and returns at once; a null array
                // or a search that finds no match falls through to the failure call at the end.
                if (availableAuthenicators != null) {
                    switch (authType)
                    {
                        // Only groups holding a single authenticator are considered, and the first
                        // group in offered order whose AAID is in allowedAaids wins.
                        case "F":
                            for (Authenticator[] authenticatorGroup : availableAuthenicators) {
                                if (authenticatorGroup != null && authenticatorGroup.length == 1) {
                                    Authenticator authenticator = authenticatorGroup[0];
                                    for (String aaid : allowedAaids) {
                                        if (aaid.equalsIgnoreCase(authenticator.getAaid())) {
                                            chooseAuthenticatorCallback.onChooseAuthenticatorComplete(new Authenticator[][] {authenticatorGroup});
                                            return;
                                        }
                                    }
                                }
                            }
                            break;
                        // Taken for every authType except "F" and "B", even though it is written
                        // before case "B". Example: offered [[D409#0101], [d409#0302]] with
                        // authType "P" selects the second group, because the match ignores case.
                        default:
                            for (Authenticator[] authenticatorGroup : availableAuthenicators) {
                                if (authenticatorGroup != null && authenticatorGroup.length == 1) {
                                    Authenticator authenticator = authenticatorGroup[0];
                                    for (String aaid : secondaryAaids) {
                                        if (aaid.equalsIgnoreCase(authenticator.getAaid())) {
                                            chooseAuthenticatorCallback.onChooseAuthenticatorComplete(new Authenticator[][] {authenticatorGroup});
                                            return;
                                        }
                                    }
                                }
                            }
                            break;
                        // Needs groups of exactly two. Example: [[D409#0101, D409#0102],
                        // [D409#0101, X1]] selects the second group in the first pass; if neither
                        // group held a non-D409 AAID, the second pass would select the first
                        // group.
                        case "B":
                            // Prefer a pair that contains an authenticator outside the D409 family
                            for (Authenticator[] authenticatorGroup : availableAuthenicators) {
                                if (authenticatorGroup != null && authenticatorGroup.length == 2) {
                                    for (Authenticator authenticator : authenticatorGroup) {
                                        if (!authenticator.getAaid().startsWith("D409#")) {
                                            chooseAuthenticatorCallback.onChooseAuthenticatorComplete(new Authenticator[][] {authenticatorGroup});
                                            return;
                                        }
                                    }
                                }
                            }
                            // Otherwise take the first pair
                            for (Authenticator[] authenticatorGroup : availableAuthenicators) {
                                if (authenticatorGroup != null && authenticatorGroup.length == 2) {
                                    chooseAuthenticatorCallback.onChooseAuthenticatorComplete(new Authenticator[][] {authenticatorGroup});
                                    return;
                                }
                            }
                            break;
                    }
                }

                // Reached for a null array, no matching group, or authType "B" with no
                // two-authenticator group.
                chooseAuthenticatorCallback.onChooseAuthenticatorFailed("No available authenticators");
            }

            // Left empty, so authenticator selection happens only through chooseAuthenticator.
            @Override
            public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {

            }
        });
    }

    private boolean hasExternalAuthenticator(Authenticator[][] availableAuthenicators) {
        for (Authenticator[] authenticatorGroup : availableAuthenicators) {
            for (Authenticator authenticator : authenticatorGroup) {
                if (!authenticator.getAaid().startsWith("D409#")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs the silent request first; only its success chains into startRegistration with the same
     * server reply, so a silent failure reports the error and the regular registration never
     * starts.
     */
    private void startSilentRegistration(final SoftTokenRegRequestResponse response) {
        FidoSdkHolder.getFidoSdk().register(response.getFidoSilentRegistrationRequest(), new IUafRegistrationCallback() {
            @Override
            public void onUafRegistrationComplete(String fidoSilentRegistrationResponse) {
                RegistrationRequestTask.this.response.setFidoSilentRegistrationResponse(fidoSilentRegistrationResponse);
                startRegistration(response);
            }

            @Override
            public void onUafRegistrationFailed(Error error) {
                if (getOnError() != null) {
                    // Unlike the regular path, no code is mapped to AUTHENTICATOR_NOT_FOUND here.
                    getOnError().onError(new com.telletro.boc.authapp.model.Error(error.getCode(), error
                            .getMessage()));
                }
            }

            @Override
            public void chooseAuthenticator(Authenticator[][] availableAuthenicators, IChooseAuthenticatorCallback
                    chooseAuthenticatorCallback) {
                if (availableAuthenicators != null) {
                    // Same single-group matching as the "F" branch, but against silentAaids and
                    // regardless of authType.
                    for (Authenticator[] authenticatorGroup : availableAuthenicators) {
                        if (authenticatorGroup != null && authenticatorGroup.length == 1) {
                            Authenticator authenticator = authenticatorGroup[0];
                            for (String aaid : silentAaids) {
                                if (aaid.equalsIgnoreCase(authenticator.getAaid())) {
                                    chooseAuthenticatorCallback.onChooseAuthenticatorComplete(new Authenticator[][] {authenticatorGroup});
                                    return;
                                }
                            }
                        }
                    }
                }

                chooseAuthenticatorCallback.onChooseAuthenticatorFailed("No Silent Authenticators found");
            }

            @Override
            public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {

            }
        });
    }


    /**
     * A null reply reports error 901 and returns before any SDK call.
     */
    public void process(final SoftTokenRegRequestResponse response) {
        if (response == null) {
            if (getOnError() != null) {
                getOnError().onError(new com.telletro.boc.authapp.model.Error(901, "Unable to connect to the server.  Is the server running?"));
            }
            return;
        }

        if(!response.isNewRegInd()) {
            // For an existing registration, the SDK is told the outcome of the earlier
            // authentication before the new registration begins; the response code is narrowed to
            // a short.
            FidoSdkHolder.getFidoSdk().notifyUafResult(response.getFidoAuthenticationResponse(), response.getFidoResponseCode().shortValue());
        }

        // Ids are copied before any SDK call, so they are already in the payload when onSuccess
        // fires.
        this.response.setFioId(response.getFioId());
        this.response.setNewRegInd(response.isNewRegInd());
        this.response.setSilentRegistrationChallengeId(response.getSilentRegistrationRequestId());
        this.response.setRegistrationChallengeId(response.getRegistrationRequestId());

        if(response.isNewRegInd()) {
            startSilentRegistration(response);
        } else {
            startRegistration(response);
        }

    }

    /**
     * A callback left null is skipped by the null checks, so its result is dropped without notice.
     */
    public IRegistrationRequestSuccess getOnSuccess() {
        return successCallback;
    }

    public void setOnSuccess(IRegistrationRequestSuccess successCallback) {
        this.successCallback = successCallback;
    }

    public IOperationErrorCallback getOnError() {
        return errorCallback;
    }

    public void setOnError(IOperationErrorCallback errorCallback) {
        this.errorCallback  = errorCallback;
    }
}
