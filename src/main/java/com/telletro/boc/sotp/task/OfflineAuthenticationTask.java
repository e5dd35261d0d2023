/*
 * Runs an offline FIDO UAF authentication for a soft token, choosing between a fingerprint and a
 * PIN authenticator. The constructor builds the UAF request JSON from stored key IDs. process()
 * then checks which authenticators are registered and, based on authType, usageCode, txnData and
 * the offline-fingerprint setting, either authenticates at once or first shows a full-screen
 * dialog for entering transaction data. authenticate() passes the request to the SDK, whose
 * callbacks pick the authenticator from authType, retry B as P on some failures, and report
 * through onSuccess or onError. txnData and usageCode are static, so every instance shares them,
 * and the activity, authType, usageCode and callbacks must be set before process().
 */
package com.telletro.boc.sotp.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.brilalix.com.R;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.AuthAppLauncher;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.sotp.model.SoftTokenAuthenticationResponse;
import com.telletro.boc.sotp.model.SoftTokenAuthenticationResponseResponse;
import com.telletro.boc.sotp.passcode.PasscodeCapture;

public class OfflineAuthenticationTask {
    /**
     * Static transaction data shared across all instances; the constructor resets it to null, so
     * setTxnData must be called after construction, not before.
     */
    public static String txnData = null;
    public static String usageCode;
    /**
     * Fingerprint AAIDs; index 1 is the one checked for registration in process().
     */
    private static final String[] fingerprintAaids = {"D409#0101","D409#0102"};
    /**
     * PIN AAIDs; index 1 is used for registration checks and to recognise a PIN authenticator in
     * failure callbacks, and the whole list drives selection for any authType other than F or B.
     */
    private static final String[] pinAaids = {"D409#0301","D409#0302"};
    /**
     * Matched against the AAID offered by the SDK when authType is F or B; it holds the
     * fingerprint list because nothing here reassigns it.
     */
    private String[] acceptedAaids = fingerprintAaids;
    private boolean inAppIndicator;
    private String authType;
    private Activity activity;
    /**
     * Filled with the SDK's UAF response on completion and handed to onSuccess.
     */
    private SoftTokenAuthenticationResponseResponse response = new SoftTokenAuthenticationResponseResponse();
    /**
     * Holds the request id and the UAF authentication request JSON built in the constructor; both
     * are re-read on every authenticate() call, including retries.
     */
    private SoftTokenAuthenticationResponse request = new SoftTokenAuthenticationResponse();
    private IAuthenticationRequestSuccess onSuccess;
    private IOperationErrorCallback onError;

    /**
     * Builds the accepted-authenticator policy from stored preferences. A fingerprint entry is
     * added only when both the fingerprint key id and the native AAID are non-null, and a PIN
     * entry is added when the PIN key id is non-null, joined by a comma if the first exists. With
     * both key ids null the policy ends up as "accepted":[].
     */
    public OfflineAuthenticationTask() {
        txnData = null;
        request.setBioAuthenticationRequestId("https://auth-server.example:8443/default/IdentityXServices/rest/v1/authenticationRequests/QTAzXtQFalSWKd_8cOZl0HX9JA");
        String fingerPrintKeyId = AppPreferences.getKeyId();
        String pinKeyId = AppPreferences.getPasscodeKeyId();
        String appId = AppPreferences.getAppId();
        String nativeAaid = AppPreferences.getNativeAaid();
        String acceptedStr = "";
        if (fingerPrintKeyId != null && nativeAaid != null)
            acceptedStr = "[{\"aaid\":[\"" + nativeAaid + "\"],\"keyIDs\":[\"" + fingerPrintKeyId + "\"]}]";
        if (pinKeyId != null) {
            if (!AppPreferences.isBlank(acceptedStr))
                acceptedStr += ",";
            acceptedStr += "[{\"aaid\":[\"D409#0302\"],\"keyIDs\":[\"" + pinKeyId + "\"]}]";
        }
        // Assembles a single-element UAF request array with header (version 1.0, op Auth, the
        // stored app id), a fixed challenge and the policy built above.
        String authReq = "[{" +
                "\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Auth\",\"appID\":\"" + appId + "\",\"exts\":[]}," +
                "\"challenge\":\"MuvbG5dWnSyVjG2jG3yXQw\"," +
                "\"policy\":{\"accepted\":[" + acceptedStr + "]}" +
                "}]";
        request.setFidoBioAuthenticationResponse(authReq);
    }

    public static String getTxnData() {
        return txnData;
    }

    public static void setTxnData(String txnData) {
        OfflineAuthenticationTask.txnData = txnData;
    }

    public static String getUsageCode() {
        return usageCode;
    }

    public static void setUsageCode(String usageCode) {
        OfflineAuthenticationTask.usageCode = usageCode;
    }

    /**
     * Decides how to authenticate. Preconditions: authType and usageCode must be non-null because
     * equalsIgnoreCase is called on them, and activity must be set before the dialog path runs.
     * With neither PIN nor fingerprint registered, onError receives USER_NOT_YET_REGISTER instead,
     * or nothing happens when onError is not set.
     */
    public void process() {

        boolean hasPin = FidoSdkHolder.getFidoSdk().isRegistered(pinAaids[1], AppPreferences.getFioKey(), AppPreferences.getAppId());
        boolean hasFingerprint = false;
        try {
            // A failure checking fingerprint registration is logged and treated as not registered,
            // so the flow can still continue with PIN.
            hasFingerprint = FidoSdkHolder.getFidoSdk().isRegistered(fingerprintAaids[1], AppPreferences.getFioKey(), AppPreferences.getAppId());
        } catch (UafProcessingException e) {
            e.printStackTrace();
        }

        if (hasPin || hasFingerprint) {

            // Direct fingerprint authentication without a dialog needs authType F or B, a
            // registered fingerprint, non-blank txnData and offline fingerprint allowed, plus
            // either usage T with the in-app indicator set or usage S. Example: B, fingerprint
            // registered, usage T, inAppIndicator false, txnData "1234" fails both branches and
            // falls through to the dialog below.
            if (((this.authType.equalsIgnoreCase("F") || this.authType.equalsIgnoreCase("B")) && hasFingerprint && inAppIndicator && !AppPreferences.isBlank(txnData) && this.usageCode.equalsIgnoreCase("T") && AppPreferences.isOfflineFpAllowed())
                    || (
                    (this.authType.equalsIgnoreCase("F") || this.authType.equalsIgnoreCase("B")) && hasFingerprint && !AppPreferences.isBlank(txnData) && this.usageCode.equalsIgnoreCase("S") && AppPreferences.isOfflineFpAllowed()
            ))
                authenticate(request.getBioAuthenticationRequestId(), request.getFidoBioAuthenticationResponse());
            else if ((this.authType.equalsIgnoreCase("F") || this.authType.equalsIgnoreCase("B") || !hasPin) && AppPreferences.isOfflineFpAllowed() && hasFingerprint) {

                final Dialog dialog = new Dialog(this.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.fingerprint_txn);

                final EditText editText = (EditText) dialog.findViewById(R.id.txnData);
                // The user may enter at most 8 characters; the watcher below needs at least 4
                // before the buttons unlock.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                // Pre-supplied txnData is shown read-only, and the buttons are then left enabled
                // because the watcher is only attached when the field is editable.
                if (txnData != null && txnData.length() > 0) {
                    editText.setText(txnData);
                    editText.setEnabled(false);
                }
                // For usage S the input row is hidden while still taking up its space.
                if (usageCode.equalsIgnoreCase("S")) {
                    LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout);
                    linearLayout.setVisibility(View.INVISIBLE);
                }
                Button fingerprintBtn = (Button) dialog.findViewById(R.id.fingerprintBtn);

                RelativeLayout relativeLayout = (RelativeLayout) dialog.findViewById(R.id.txnRelativeLayout);

                TextView choosePin = (TextView) dialog.findViewById(R.id.choosePin);

                // The switch-to-PIN link is hidden when no PIN is registered or when the caller
                // asked for fingerprint only.
                if (!FidoSdkHolder.getFidoSdk().isRegistered(pinAaids[1], AppPreferences.getFioKey(), AppPreferences.getAppId()) || authType.equalsIgnoreCase("F"))
                    choosePin.setVisibility(View.GONE);


                TextView title = (TextView) dialog.findViewById(R.id.toolbar_title);
                if (usageCode.equalsIgnoreCase("S"))
                    title.setText(activity.getResources().getString(R.string.pre_auth_title_2));
                else
                    title.setText(activity.getResources().getString(R.string.pre_auth_title_1));

                Toolbar toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);
                toolbar.setNavigationIcon(R.mipmap.ic_navigate_before_red_24dp);
                // The navigation icon is the only way out of the dialog, since it is
                // non-cancelable; it dismisses the dialog and reports USER_CANCELLED through
                // onError.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Error cancelError = new Error();
                        cancelError.setCode(com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getCode());
                        cancelError.setMessage(com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getMessage());
                        getOnError().onError(cancelError);
                    }
                });

                // Tapping the toolbar, the background or the input row hides the soft keyboard
                // anchored to the transaction field.
                toolbar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    //hide keyboard
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                });

                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //hide keyboard
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                });

                LinearLayout linearLayout1 = (LinearLayout) dialog.findViewById(R.id.linearLayout);
                linearLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //hide keyboard
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                });

                // Switches this task to PIN so chooseAuthenticator picks from pinAaids, saves
                // typed transaction data unless usage is S or the field was pre-filled, then
                // starts authentication.
                choosePin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        authType = "P";
                        dialog.dismiss();
                        if (!usageCode.equalsIgnoreCase("S"))
                            if (editText.isEnabled())
                                OfflineAuthenticationTask.txnData = editText.getText().toString();
                        authenticate(request.getBioAuthenticationRequestId(), request.getFidoBioAuthenticationResponse());
                    }
                });


                // Same as the PIN link but keeps authType, so a fingerprint authenticator is
                // chosen.
                fingerprintBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (!usageCode.equalsIgnoreCase("S"))
                            if (editText.isEnabled())
                                OfflineAuthenticationTask.txnData = editText.getText().toString();
                        authenticate(request.getBioAuthenticationRequestId(), request.getFidoBioAuthenticationResponse());
                    }
                });


                // Buttons start dimmed and locked; each text change re-enables them once the
                // length reaches 4, for example "123" keeps them locked and "1234" unlocks them.
                if(editText.isEnabled()) {
                    setButtonsEnabled(fingerprintBtn, choosePin, false);
                    editText.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            boolean enableAndroid = (s.length() >= 4);
                            setButtonsEnabled(fingerprintBtn, choosePin, enableAndroid);
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });
                }


                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                // The fullscreen theme sets FLAG_FULLSCREEN; clearing it on a copy of the window
                // attributes keeps the status bar visible while the dialog still fills the screen.
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                dialog.getWindow().setAttributes(layoutParams);


                // Back presses and outside touches cannot close the dialog, so the user must pick
                // an authenticator or use the navigation icon.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {

                // When offline fingerprint is disallowed, authentication is forced to PIN whatever
                // authType was requested.
                if (!AppPreferences.isOfflineFpAllowed())
                    authType = "P";
                authenticate(request.getBioAuthenticationRequestId(), request.getFidoBioAuthenticationResponse());
            }
        } else if (getOnError() != null)
            getOnError().onError(Error.USER_NOT_YET_REGISTER);

    }

    /**
     * Returns true at the first authenticator in any group whose AAID does not start with "D409#",
     * and false when all do or the groups are empty.
     */
    private boolean hasNonD409Authenticator(Authenticator[][] authenticators) {
        for (Authenticator[] authenticatorsList : authenticators) {
            for (Authenticator aa : authenticatorsList)
                if (!aa.getAaid().startsWith("D409#")) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Sends jsonString to the SDK; authRequestId is not sent but is kept so the B-to-P retries can
     * resend the same request.
     */
    private void authenticate(String authRequestId, String jsonString) {
        FidoSdkHolder.getFidoSdk().authenticate(jsonString, new IUafAuthenticationCallback() {
            @Override
            public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {

            }

            @Override
            public void chooseAccount(AccountInfo[] accountInfos, IChooseAccountCallback iChooseAccountCallback) {
                // Account choice is handed to a shared helper that answers the SDK callback.
                com.telletro.boc.authapp.task.DefaultCreateTransactionRequestPostExecute.chooseFioAccount(accountInfos, iChooseAccountCallback);
            }

            @Override
            public void chooseAuthenticator(Authenticator[][] authenticatorGroups, IChooseAuthenticatorCallback callback) {

                if (authenticatorGroups != null) {
                    switch (authType) {
                        case "F":
                            for (Authenticator[] authenticators : authenticatorGroups) {
                                if (authenticators != null && authenticators.length == 1) {
                                    Authenticator authenticator = authenticators[0];
                                    String authenticatorId = authenticator.getAaid();
                                    for (String acceptedAaid : acceptedAaids) {
                                        if (acceptedAaid.equalsIgnoreCase(authenticatorId)) {
                                            callback.onChooseAuthenticatorComplete(new Authenticator[][] {authenticators});
                                            return;
                                        }
                                    }
                                }
                            }
                            break;
                        // Selection for B is the same as for F; the difference between them lies
                        // in the failure fallback to PIN.
                        case "B":
                            for (Authenticator[] authenticators : authenticatorGroups) {
                                if (authenticators != null && authenticators.length == 1) {
                                    Authenticator authenticator = authenticators[0];
                                    String authenticatorId = authenticator.getAaid();
                                    for (String acceptedAaid : acceptedAaids) {
                                        if (acceptedAaid.equalsIgnoreCase(authenticatorId)) {
                                            callback.onChooseAuthenticatorComplete(new Authenticator[][] {authenticators});
                                            return;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            for (Authenticator[] authenticators : authenticatorGroups) {
                                if (authenticators != null && authenticators.length == 1) {
                                    Authenticator authenticator = authenticators[0];
                                    String authenticatorId = authenticator.getAaid();
                                    for (String acceptedAaid : pinAaids) {
                                        if (acceptedAaid.equalsIgnoreCase(authenticatorId)) {
                                            callback.onChooseAuthenticatorComplete(new Authenticator[][] {authenticators});
                                            return;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
                callback.onChooseAuthenticatorFailed("No Authenticators Available");
            }

            @Override
            public void displayTransaction(Transaction transaction, IDisplayTransactionCallback iDisplayTransactionCallback) {

            }

            // On success, a non-PIN authentication still becomes an error if the device
            // fingerprints have changed since enrolment. In both outcomes non-blank txnData is
            // passed to PasscodeCapture.enrollWithPasscode and then cleared, and usageCode is
            // cleared. On the success path this happens only when onSuccess is set, so without a
            // success callback the static values are kept.
            @Override
            public void onUafAuthenticationComplete(String authResponse) {
                response.setFidoBioAuthenticationResponse(authResponse);
                if (!authType.equalsIgnoreCase("P") && AuthAppLauncher.isFingerprintChanged(FidoSdkHolder.getContext())) {
                    if (getOnError() != null)
                        getOnError().onError(Error.FINGERPRINT_CHANGED);
                    if (!(AppPreferences.isBlank(txnData))) {
                        PasscodeCapture.enrollWithPasscode(txnData);
                        txnData = null;
                    }
                    usageCode = null;
                } else {

                    if (getOnSuccess() != null) {
                        if (!(AppPreferences.isBlank(txnData))) {
                            PasscodeCapture.enrollWithPasscode(txnData);
                            txnData = null;
                        }
                        usageCode = null;
                        getOnSuccess().onSuccess(response);
                    }
                }

            }

            // Maps SDK failures to app errors and clears txnData and usageCode on each terminal
            // outcome. Nothing at all happens when onError is not set. A B-type request that fails
            // on a non-PIN authenticator while a PIN is registered is retried as P with the same
            // request. Because authType is then P, a second failure cannot retry again.
            @Override
            public void onUafAuthenticationFailed(final com.qualevik.fido.client.sdk.core.Error error) {
                if (getOnError() != null) {

                    boolean hasPin = FidoSdkHolder.getFidoSdk().isRegistered(pinAaids[1], AppPreferences.getFioKey(), AppPreferences.getAppId());
                    if (error.getCode() == com.qualevik.fido.client.sdk.core.Error.USER_LOCKOUT.getCode()) {
                        // A lockout reported on the PIN authenticator means the account itself is
                        // locked, so no fallback is tried.
                        if (error.getAuthenticator() != null && error.getAuthenticator().getAaid().equalsIgnoreCase(pinAaids[1])) {
                            txnData = null;
                            usageCode = null;
                            getOnError().onError(Error.USER_ACCOUNT_LOCKED);
                        } else if (hasPin && authType.equalsIgnoreCase("B")) {
                            // fall back to PIN authentication with the same request
                            authType = "P";
                            authenticate(authRequestId, jsonString);
                        } else {
                            txnData = null;
                            usageCode = null;
                            getOnError().onError(new Error(error.getCode(), error.getMessage()));
                        }
                    } else if (error.getCode() == com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getCode()) {

                        // A cancel that came from the forgot-passcode action is reported as
                        // FORGET_PASSCODE, and the static flag is reset so later cancels are
                        // treated normally.
                        if (PasscodeCapture.forgetPasscodeClicked) {
                            txnData = null;
                            usageCode = null;
                            PasscodeCapture.forgetPasscodeClicked = false;
                            getOnError().onError(Error.FORGET_PASSCODE);
                        } else if (error.getAuthenticator() != null && hasPin && authType.equalsIgnoreCase("B") && !error.getAuthenticator().getAaid().equalsIgnoreCase(pinAaids[1])) {
                            authType = "P";
                            authenticate(authRequestId, jsonString);
                        } else {
                            txnData = null;
                            usageCode = null;
                            getOnError().onError(new Error(error.getCode(), error.getMessage()));
                        }

                    } else {
                        // Any other SDK error is passed on with its own code and message.
                        txnData = null;
                        usageCode = null;
                        getOnError().onError(new Error(error.getCode(), error.getMessage()));
                    }
                }
            }
        });
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public Activity getmActivity() {
        return activity;
    }

    public void setmActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean ismInAppIndicator() {
        return inAppIndicator;
    }

    public void setmInAppIndicator(boolean inAppIndicator) {
        this.inAppIndicator = inAppIndicator;
    }

    public String getAuthType() {
        return this.authType;
    }

    public IAuthenticationRequestSuccess getOnSuccess() {
        return onSuccess;
    }

    public void setOnSuccess(IAuthenticationRequestSuccess onSuccess) {
        this.onSuccess = onSuccess;
    }

    public IOperationErrorCallback getOnError() {
        return onError;
    }

    public void setOnError(IOperationErrorCallback onError) {
        this.onError = onError;
    }

    /**
     * The fingerprint button is disabled outright, but the PIN link is only made non-clickable;
     * both are dimmed to half opacity while locked.
     */
    private void setButtonsEnabled(Button fingerprintBtn, TextView choosePin, boolean enable) {
        fingerprintBtn.setEnabled(enable);
        choosePin.setClickable(enable);
        float alpha = enable ? 1.0f : 0.5f;
        fingerprintBtn.setAlpha(alpha);
        choosePin.setAlpha(alpha);
    }

    /**
     * Success callback receiving the response that holds the SDK's UAF authentication result.
     */
    public interface IAuthenticationRequestSuccess {
        void onSuccess(SoftTokenAuthenticationResponseResponse response);
    }

}
