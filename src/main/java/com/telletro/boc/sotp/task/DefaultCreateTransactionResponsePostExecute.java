/*
 * Processes the server's reply to a transaction-creation request and then runs the FIDO
 * authentication that confirms a soft-token transaction. onPostExecute first passes the server's
 * FIDO result to the SDK. If the reply carries both a bio request and its id, it then either
 * authenticates at once, shows a confirmation dialog, or shows a dialog that collects transaction
 * data first. authenticate drives the SDK through a callback that picks an authenticator by
 * authType and can retry once with authType "P". On success, submitBioResponse adds the device's
 * public key and starts CreateAuthenticationResponseTask. The static usageCode and mTxnData are
 * shared across instances and cleared on each final outcome.
 */
package com.telletro.boc.sotp.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.AuthAppLauncher;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.FioTransactionResponseResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.authapp.task.IRelyingPartyTaskPostExecute;
import com.telletro.boc.sotp.task.DefaultCreateAuthenticationResponsePostExecute.ICreateAuthenticationResponseSuccess;
import com.telletro.boc.sotp.passcode.PasscodeCapture;
import com.telletro.boc.sotp.util.ExtensionJson;
import com.telletro.boc.sotp.util.KeyStoreHelper;
import com.telletro.boc.sotp.model.DeviceInfo;
import com.telletro.boc.sotp.model.SoftTokenAuthenticationResponse;

import java.security.KeyPair;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class DefaultCreateTransactionResponsePostExecute implements IRelyingPartyTaskPostExecute<FioTransactionResponseResponse> {

    /**
     * Static, so setUsageCode on any instance changes it for all of them. onPostExecute compares
     * it with "T" and "S", and the SDK callback sets it back to null on completion and on every
     * failure that ends the flow.
     */
    public static String usageCode;
    /**
     * chooseAuthenticator searches this list, through aaids, when authType is exactly "F" or "B";
     * passcodeAaids serves every other authType value.
     */
    private static final String[] fingerprintAaids = {"D409#0101", "D409#0102"};
    private static final String[] passcodeAaids = {"D409#0301", "D409#0302"};
    /**
     * Starts as the fingerprint list and is what the "F" and "B" cases of chooseAuthenticator
     * match against.
     */
    private String[] aaids = fingerprintAaids;
    private Long id;
    /**
     * Transaction data shared through static state. When it is non-blank at completion,
     * onUafAuthenticationComplete passes it to PasscodeCapture.enrollWithPasscode and then clears
     * it. Every failure that ends the flow also clears it.
     */
    public static String mTxnData;
    /**
     * Refreshed from the launching intent's EXTRA_IN_SPECWORD_INDICATOR extra each time the
     * transaction-data dialog is built; it only changes the tip text.
     */
    private static String mSpecWordIndicator;

    public static final String EXTRA_IN_SPECWORD_INDICATOR = "specWordIndicator";
    private boolean displayIndicator;

    /**
     * Consulted only in the first branch of onPostExecute, where usage "T" authenticates at once
     * only if this flag is true.
     */
    private boolean inAppIndicator;
    /**
     * Compared case-insensitively almost everywhere, but the switch in chooseAuthenticator is
     * case-sensitive. A value of "P" is forwarded as is; any other value is reported as "F" in the
     * device info. Fallbacks and the PIN button overwrite it with "P".
     */
    private String authType;
    private Activity activity;
    private IOperationErrorCallback onError;
    private ICreateAuthenticationResponseSuccess onSuccess;
    private String deviceToken;
    /**
     * Kept in a field so that dialog click handlers can still read the bio request and its id
     * after onPostExecute has returned.
     */
    private FioTransactionResponseResponse response;

    /**
     * Must be set through setmTransactionDisplayer before the SDK asks to display a transaction or
     * an activity result is forwarded.
     */
    private TransactionDisplayer mTransactionDisplayer;

    /**
     * The activity hosts the dialogs and supplies resources, intent extras and the input method
     * service.
     */
    public DefaultCreateTransactionResponsePostExecute(Activity activity) {
        this.activity = activity;
    }

    // Enables or disables the button and the link, dimming both while disabled.
    private void setEnabledWithAlpha(Button btn, TextView link, boolean enabled) {
        btn.setEnabled(enabled);
        link.setClickable(enabled);
        float alpha = enabled ? 1.0f : 0.5f;
        btn.setAlpha(alpha);
        link.setAlpha(alpha);
    }

    /**
     * Assembles the authentication response from the device token, the request id and the SDK's
     * signed response, plus device details. It then injects the public key of the "OT_RSA_KEY" key
     * pair as a "publicKey" extension. If the key is missing or any step throws, it reports
     * AUTHENTICATOR_NOT_FOUND and no task is started.
     */
    private void submitBioResponse(String bioAuthenticationRequestId, String fidoBioAuthenticationResponse) {
        SoftTokenAuthenticationResponse response = new SoftTokenAuthenticationResponse();
        response.setDeviceToken(getDeviceToken());
        response.setBioAuthenticationRequestId(bioAuthenticationRequestId);

        response.setFidoBioAuthenticationResponse(fidoBioAuthenticationResponse);

        response.setDeviceInfo(new DeviceInfo());
        DeviceInfo deviceInfo = response.getDeviceInfo();
        // For example, a release of "13" gives "AOS13"; a null release gives an empty string.
        deviceInfo.setOs((Build.VERSION.RELEASE != null) ? "AOS" + Build.VERSION.RELEASE : "");
        deviceInfo.setBrand(Build.MANUFACTURER);
        deviceInfo.setModel(Build.MODEL);
        // Only "P" (in any case) is kept; "B", "F" or anything else is sent as "F". For example,
        // "p" stays "p" and "B" becomes "F".
        deviceInfo.setAuthType(authType.equalsIgnoreCase("P") ? authType : "F");
        deviceInfo.setAppId("example.mobile.app");
        try {
            KeyPair keyPair = KeyStoreHelper.getKeyPair("OT_RSA_KEY", true);
            if (keyPair == null || keyPair.getPublic() == null) {
                if (getOnError() != null) {
                    getOnError().onError(Error.AUTHENTICATOR_NOT_FOUND);
                }
                return;
            }
            // The encoded public key passes through SubjectPublicKeyInfo before being Base64-encoded below.
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
            // getPublicKeyData drops the algorithm identifier, so publicKey holds only the
            // bit-string contents of the key rather than the whole X.509 structure; it is then
            // encoded as URL-safe Base64 without line breaks.
            byte[] publicKey = spki.getPublicKeyData().getBytes();

            //SOTP Transaction User Public Key Extension for AOS
            response.setFidoBioAuthenticationResponse(ExtensionJson.injectExtension(response.getFidoBioAuthenticationResponse(), "publicKey", new String(Base64.encode(publicKey, Base64.URL_SAFE | Base64.NO_WRAP))));

        } catch (Exception e) {
            // A failure in key lookup, parsing or JSON injection is reported in the same way as a
            // missing key, and the method returns before the task is created.
            e.printStackTrace();
            if (getOnError() != null) {
                getOnError().onError(Error.AUTHENTICATOR_NOT_FOUND);
            }
            return;
        }

        // The task sends the response asynchronously. Its post-execute gets the same callbacks and
        // the same normalized authType as device info, so the caller's onSuccess or onError fires
        // only after that second round trip.
        CreateAuthenticationResponseTask task = new CreateAuthenticationResponseTask(response);
        DefaultCreateAuthenticationResponsePostExecute postExecute
                = new DefaultCreateAuthenticationResponsePostExecute();
        postExecute.setOnError(getOnError());
        postExecute.setOnSuccess(getOnSuccess());
        postExecute.setAuthType(authType.equalsIgnoreCase("P") ? authType : "F");
        task.setOnPostExecute(postExecute);
        // The cast makes execute receive an array holding one null element rather than a null
        // array.
        task.execute((Void) null);
    }

    /**
     * Hands the server's FIDO request to the SDK. The callback may call this method again with the
     * same two arguments after switching authType to "P", so a fallback reuses the original server
     * request instead of fetching a new one.
     */
    private void authenticate(final String bioRequestId, final String fidoRequest) {

        IUafAuthenticationCallback callback = new IUafAuthenticationCallback() {

            @Override
            public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
            }

            @Override
            public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
                // The SDK supplies its own callback, which the displayer must complete once the
                // user has seen the transaction.
                mTransactionDisplayer.displayTransaction(transaction, callback);
            }

            @Override
            public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
                // Only groups holding exactly one authenticator are considered, and the first one
                // whose AAID matches the list (case-insensitively) is returned as the sole group.
                // For example, with authType "P" and groups [[D409#0102],[D409#0302]], the second
                // group is chosen.
                if (authenticators != null) {
                    switch (authType) {
                        case "F":
                            for (Authenticator[] authenticatorArray : authenticators) {
                                if (authenticatorArray != null && authenticatorArray.length == 1) {
                                    Authenticator authenticator = authenticatorArray[0];
                                    for (String aaid : aaids) {
                                        if (aaid.equalsIgnoreCase(authenticator.getAaid())) {
                                            callback.onChooseAuthenticatorComplete(new Authenticator[][] {authenticatorArray});
                                            return;
                                        }
                                    }
                                }
                            }
                            break;
                        case "B":
                            for (Authenticator[] authenticatorArray : authenticators) {
                                if (authenticatorArray != null && authenticatorArray.length == 1) {
                                    Authenticator authenticator = authenticatorArray[0];
                                    for (String aaid : aaids) {
                                        if (aaid.equalsIgnoreCase(authenticator.getAaid())) {
                                            callback.onChooseAuthenticatorComplete(new Authenticator[][] {authenticatorArray});
                                            return;
                                        }
                                    }
                                }
                            }
                            break;
                        // Takes "P" and every other value, including lower-case "f" or "b",
                        // because a switch on a String compares exactly.
                        default:
                            for (Authenticator[] authenticatorArray : authenticators) {
                                if (authenticatorArray != null && authenticatorArray.length == 1) {
                                    Authenticator authenticator = authenticatorArray[0];
                                    for (String aaid : passcodeAaids) {
                                        if (aaid.equalsIgnoreCase(authenticator.getAaid())) {
                                            callback.onChooseAuthenticatorComplete(new Authenticator[][] {authenticatorArray});
                                            return;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
                // Reached only when no group matched or the array was null; each match returns
                // before this point.
                callback.onChooseAuthenticatorFailed("No Authenticators Available");
            }

            @Override
            public void chooseAccount(AccountInfo[] infos, IChooseAccountCallback callback) {
                // Account selection is delegated to a static helper in another task class.
                com.telletro.boc.authapp.task.DefaultCreateTransactionRequestPostExecute.chooseFioAccount(infos, callback);
            }

            @Override
            public void onUafAuthenticationComplete(String fidoAuthenticationResponse) {
                // The response is submitted for passcode authentication, or for any other type
                // when the fingerprint has not changed. Otherwise FINGERPRINT_CHANGED is reported
                // and nothing is sent. Both paths first enroll any pending transaction data and
                // clear the shared statics.
                if (authType.equalsIgnoreCase("P") || !AuthAppLauncher.isFingerprintChanged(FidoSdkHolder.getContext())) {
                    if (!AppPreferences.isBlank(mTxnData)) {
                        PasscodeCapture.enrollWithPasscode(mTxnData);
                        // Cleared right after use so that a later transaction cannot enroll the
                        // same data again.
                        mTxnData = null;
                    }
                    usageCode = null;
                    submitBioResponse(bioRequestId, fidoAuthenticationResponse);
                } else {
                    if (getOnError() != null)
                        getOnError().onError(Error.FINGERPRINT_CHANGED);

                    if (!AppPreferences.isBlank(mTxnData)) {
                        PasscodeCapture.enrollWithPasscode(mTxnData);
                        mTxnData = null;
                    }
                    usageCode = null;
                }
            }

            @Override
            public void onUafAuthenticationFailed(final com.qualevik.fido.client.sdk.core.Error fidoError) {
                // When no error callback is set, a failure does nothing at all: no retry, and the
                // shared statics are not cleared.
                if (getOnError() != null) {
                    // Registration of the authenticator with AAID D409#0302 decides whether a
                    // fallback to authType "P" is possible.
                    boolean hasPasscode = FidoSdkHolder.getFidoSdk().isRegistered("D409#0302", AppPreferences.getFioKey(), AppPreferences.getAppId());
                    // Lockout of D409#0302 itself reports USER_ACCOUNT_LOCKED. Lockout of another
                    // authenticator under authType "B", with D409#0302 registered, retries as "P".
                    // Any other lockout passes the SDK's code and message on.
                    if ((com.qualevik.fido.client.sdk.core.Error.USER_LOCKOUT.getCode() == (fidoError.getCode()))) {
                        if (fidoError.getAuthenticator() != null && fidoError.getAuthenticator().getAaid().equalsIgnoreCase("D409#0302")) {
                            mTxnData = null;
                            usageCode = null;
                            getOnError().onError(Error.USER_ACCOUNT_LOCKED);
                        } else if (hasPasscode && authType.equalsIgnoreCase("B")) {
                            // The retry needs authType "B", and it sets authType to "P", so a
                            // second failure cannot fall back again. The chain therefore makes at
                            // most one extra attempt.
                            authType = "P";
                            authenticate(bioRequestId, fidoRequest);
                        } else {
                            mTxnData = null;
                            usageCode = null;
                            getOnError().onError(new Error(fidoError.getCode(), fidoError.getMessage()));
                        }
                    } else if ((com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getCode() == (fidoError.getCode()))) {
                        // The PasscodeCapture flags turn a cancel into a specific outcome. Each
                        // flag is reset as soon as it is read so that it cannot affect a later
                        // cancel.
                        if (PasscodeCapture.forgetPasscodeClicked) {
                            mTxnData = null;
                            usageCode = null;
                            PasscodeCapture.forgetPasscodeClicked = false;
                            getOnError().onError(Error.FORGET_PASSCODE);
                        } else if (PasscodeCapture.switchSmsClicked) {
                            mTxnData = null;
                            usageCode = null;
                            PasscodeCapture.switchSmsClicked = false;
                            getOnError().onError(Error.SWITCH_SMS_OTP_AUTH);
                        } else if (fidoError.getAuthenticator() != null && hasPasscode && authType.equalsIgnoreCase("B") && !fidoError.getAuthenticator().getAaid().equalsIgnoreCase("D409#0302")) {
                            authType = "P";
                            authenticate(bioRequestId, fidoRequest);
                        } else {
                            mTxnData = null;
                            usageCode = null;
                            getOnError().onError(new Error(fidoError.getCode(), fidoError.getMessage()));
                        }
                    } else {
                        // Every other SDK error is passed through with its own code and message.
                        mTxnData = null;
                        usageCode = null;
                        getOnError().onError(new Error(fidoError.getCode(), fidoError.getMessage()));
                    }
                }
            }
        };
        // Returns before authentication finishes; results arrive later through the callback
        // methods above.
        FidoSdkHolder.getFidoSdk().authenticate(fidoRequest, callback);
    }

    /**
     * Not an Activity override. The hosting activity must forward its results here so the
     * displayer can finish showing the transaction.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mTransactionDisplayer.processActivityResult(requestCode, resultCode, data);
    }

    public static String getmTxnData() {
        return mTxnData;
    }

    /**
     * Writes the static field, so the value is visible to every instance and to other classes that
     * read it.
     */
    public static void setmTxnData(String mTxnData) {
        DefaultCreateTransactionResponsePostExecute.mTxnData = mTxnData;
    }

    public static String getmSpecWordIndicator() {
        return mSpecWordIndicator;
    }

    /**
     * Like mTxnData, this is static and shared; the transaction-data dialog overwrites it from the
     * intent extras.
     */
    public static void setmSpecWordIndicator(String mSpecWordIndicator) {
        DefaultCreateTransactionResponsePostExecute.mSpecWordIndicator = mSpecWordIndicator;
    }

    @Override
    public void onPostExecute(RelyingPartyResponse<FioTransactionResponseResponse> result) {
        if (result.isSuccessful()) {
            response = result.getResponse();
            if (response == null) {
                if (getOnError() != null) {
                    getOnError().onError(Error.SERVER_RESPONSE_NOT_FOUND);
                }
            } else {
                id = response.getId();

                // The SDK is notified before any branching, so it sees the server's result even
                // when the flow stops with an error below.
                FidoSdkHolder.getFidoSdk().notifyUafResult(response.getFidoAuthenticationResponse(), response.getFidoResponseCode().shortValue());
                int responseCode = response.getFidoResponseCode();
                // Only 1200 continues; any other code is reported with the server's message at the
                // end of this branch.
                if (responseCode == 1200) {
                    if (this.response.getFidoBioAuthenticationRequest() != null || this.response.getBioTransactionRequestId() != null) {
                        // A reply carrying only one of the two bio fields is treated as an
                        // incomplete server response.
                        if (this.response.getFidoBioAuthenticationRequest() != null && this.response.getBioTransactionRequestId() != null) {
                            boolean hasPasscode = FidoSdkHolder.getFidoSdk().isRegistered("D409#0302", AppPreferences.getFioKey(), AppPreferences.getAppId());
                            boolean hasFingerprint = false;
                            // An exception here leaves hasFingerprint false, so the flow continues
                            // as if no fingerprint were registered.
                            try {
                                hasFingerprint = FidoSdkHolder.getFidoSdk().isRegistered("D409#0102", AppPreferences.getFioKey(), AppPreferences.getAppId());
                            } catch (UafProcessingException e1) {
                                e1.printStackTrace();
                            }

                            // With neither authenticator registered there is nothing to
                            // authenticate with, and USER_NOT_YET_REGISTER is reported.
                            if (hasPasscode || hasFingerprint) {
                                // Authenticates at once when a fingerprint is registered, authType
                                // is "F" or "B" and transaction data is already present, for usage
                                // "S" or for usage "T" with inAppIndicator set. Example: authType
                                // "F", usage "T", inAppIndicator false, data "1234" fails this
                                // test. The next two also fail (one needs "S", the other blank
                                // data), so the final else authenticates anyway.
                                if ((hasFingerprint && (authType.equalsIgnoreCase("F") || authType.equalsIgnoreCase("B")) && (inAppIndicator) && !AppPreferences.isBlank(mTxnData) && usageCode.equalsIgnoreCase("T")) || (hasFingerprint && (authType.equalsIgnoreCase("F") || authType.equalsIgnoreCase("B")) && !AppPreferences.isBlank(mTxnData) && usageCode.equalsIgnoreCase("S"))) {
                                    authenticate(this.response.getBioTransactionRequestId(), this.response.getFidoBioAuthenticationRequest());
                                } else if (((authType.equalsIgnoreCase("F") || authType.equalsIgnoreCase("B")) || !hasPasscode) && usageCode.equalsIgnoreCase("S") && hasFingerprint) {

                                    final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                    dialog.setContentView(R.layout.fingerprint_txn);

                                    TextView headerTitle = (TextView) dialog.findViewById(R.id.toolbar_title);
                                    headerTitle.setText(activity.getResources().getString(R.string.pre_auth_title_2));

                                    final TextView choosePinBtn = (TextView) dialog.findViewById(R.id.choosePin);
                                    // PIN is offered only when D409#0302 is registered and
                                    // authType is not "F".
                                    if (!FidoSdkHolder.getFidoSdk().isRegistered("D409#0302", AppPreferences.getFioKey(), AppPreferences.getAppId()) || authType.equalsIgnoreCase("F")) {
                                        choosePinBtn.setVisibility(View.GONE);
                                    }
                                    LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout);
                                    // INVISIBLE hides this layout but keeps its space, so the
                                    // screen's arrangement matches the data-entry variant.
                                    linearLayout.setVisibility(View.INVISIBLE);
                                    choosePinBtn.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // Set before authenticate so chooseAuthenticator
                                            // searches passcodeAaids.
                                            authType = "P";
                                            dialog.dismiss();
                                            authenticate(DefaultCreateTransactionResponsePostExecute.this.response.getBioTransactionRequestId(), DefaultCreateTransactionResponsePostExecute.this.response.getFidoBioAuthenticationRequest());
                                        }
                                    });

                                    Button fingerprintBtn = (Button) dialog.findViewById(R.id.fingerprintBtn);
                                    // Keeps the current authType, so chooseAuthenticator searches
                                    // aaids for "F" and "B".
                                    fingerprintBtn.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            authenticate(DefaultCreateTransactionResponsePostExecute.this.response.getBioTransactionRequestId(), DefaultCreateTransactionResponsePostExecute.this.response.getFidoBioAuthenticationRequest());
                                        }
                                    });

                                    Toolbar toolbarBtn = (Toolbar) dialog.findViewById(R.id.toolbar);
                                    toolbarBtn.setNavigationIcon(R.mipmap.ic_navigate_before_red_24dp);

                                    // Back navigation ends the flow as a user cancel, using the
                                    // SDK's own cancel code and message.
                                    toolbarBtn.setNavigationOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            Error error = new Error();
                                            error.setCode(com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getCode());
                                            error.setMessage(com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getMessage());
                                            getOnError().onError(error);
                                        }
                                    });
                                    // The dialog uses a full-screen theme; clearing
                                    // FLAG_FULLSCREEN from a copy of its window attributes keeps
                                    // the status bar visible.
                                    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();

                                    wmlp.copyFrom(dialog.getWindow().getAttributes());
                                    wmlp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                                    dialog.getWindow().setAttributes(wmlp);
                                    // Back and outside touches cannot dismiss the dialog. Every
                                    // exit goes through a button or the navigation icon, so each
                                    // ends in authenticate or onError.
                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                } else if (((authType.equalsIgnoreCase("F") || authType.equalsIgnoreCase("B")) || !hasPasscode) && usageCode.equalsIgnoreCase("T") && hasFingerprint && AppPreferences.isBlank(mTxnData)) {
                                    final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                    dialog.setContentView(R.layout.fingerprint_txn);

                                    final EditText txnData = (EditText) dialog.findViewById(R.id.txnData);
                                    // Input is capped at 8 characters; the buttons enable at 4 or
                                    // more, so for example "123" keeps them disabled and "1234"
                                    // enables them.
                                    txnData.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

                                    // Pre-filled data is shown and locked. The click handlers copy
                                    // the field only while it is enabled, so a locked value is
                                    // never overwritten.
                                    if (mTxnData != null && mTxnData.length() > 0) {
                                        txnData.setText(mTxnData);
                                        txnData.setEnabled(false);
                                    }

                                    TextView headerTitle = (TextView) dialog.findViewById(R.id.toolbar_title);
                                    headerTitle.setText(activity.getResources().getString(R.string.pre_auth_title_1));

                                    TextView enterTxnView = (TextView) dialog.findViewById(R.id.enter_spec_data);
                                    String txtDataTip = "<font color=\"black\">" + activity.getString(R.string.enter_txn_tip_01) + "</font> ";
                                    // The tip depends on an extra of the launching intent, read
                                    // each time this dialog is built.
                                    Bundle extras = activity.getIntent().getExtras();
                                    mSpecWordIndicator = extras.getString(EXTRA_IN_SPECWORD_INDICATOR, null);
                                    // A blank value or the literal text "null" (in any case)
                                    // counts as absent and leaves the generic tip.
                                    if (mSpecWordIndicator != null && mSpecWordIndicator.trim().length() > 0 && !mSpecWordIndicator.trim().equalsIgnoreCase("null")) {
                                        // htmlEncode escapes the indicator before it is inserted
                                        // into the HTML, so its characters display literally and
                                        // are not parsed as markup.
                                        txtDataTip = "<font color=\"black\">" + activity.getString(R.string.enter_txn_tip_02) + "</font> <br/><font color=\"#B51A25\">" + TextUtils.htmlEncode(mSpecWordIndicator) + "</font>";
                                    }
                                    enterTxnView.setText(Html.fromHtml(txtDataTip));

                                    final TextView choosePinBtn = (TextView) dialog.findViewById(R.id.choosePin);
                                    if (!FidoSdkHolder.getFidoSdk().isRegistered("D409#0302", AppPreferences.getFioKey(), AppPreferences.getAppId()) || authType.equalsIgnoreCase("F")) {
                                        choosePinBtn.setVisibility(View.GONE);
                                    }

                                    choosePinBtn.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            authType = "P";
                                            dialog.dismiss();
                                            // Copied before authenticate so
                                            // onUafAuthenticationComplete can pass it to
                                            // enrollWithPasscode.
                                            if (txnData.isEnabled()) {
                                                mTxnData = txnData.getText().toString();
                                            }
                                            authenticate(DefaultCreateTransactionResponsePostExecute.this.response.getBioTransactionRequestId(), DefaultCreateTransactionResponsePostExecute.this.response.getFidoBioAuthenticationRequest());
                                        }
                                    });

                                    final Button fingerprintBtn = (Button) dialog.findViewById(R.id.fingerprintBtn);
                                    fingerprintBtn.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            if (txnData.isEnabled()) {
                                                mTxnData = txnData.getText().toString();
                                            }
                                            authenticate(DefaultCreateTransactionResponsePostExecute.this.response.getBioTransactionRequestId(), DefaultCreateTransactionResponsePostExecute.this.response.getFidoBioAuthenticationRequest());
                                        }
                                    });

                                    // Gating applies only to an editable field; with pre-filled
                                    // data both buttons start enabled.
                                    if (txnData.isEnabled()) {
                                        // Starts disabled because an editable field starts empty.
                                        setEnabledWithAlpha(fingerprintBtn, choosePinBtn, false);
                                        txnData.addTextChangedListener(new TextWatcher() {

                                            @Override
                                            public void afterTextChanged(Editable s) {
                                                // Re-evaluated after every edit, so deleting back
                                                // below 4 characters disables the buttons again.
                                                setEnabledWithAlpha(fingerprintBtn, choosePinBtn, s.length() >= 4);
                                            }

                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                            }

                                            @Override
                                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            }

                                        });
                                    }


                                    Toolbar toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);
                                    toolbar.setNavigationIcon(R.mipmap.ic_navigate_before_red_24dp);
                                    toolbar.setNavigationOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            Error error = new Error();
                                            error.setCode(com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getCode());
                                            error.setMessage(com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getMessage());
                                            getOnError().onError(error);
                                        }
                                    });
                                    // Tapping the toolbar, the outer layout or the inner layout
                                    // hides the keyboard so that the buttons are not covered.
                                    toolbar.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(txnData.getWindowToken(), 0);
                                        }
                                    });
                                    RelativeLayout linearLayout1 = (RelativeLayout) dialog.findViewById(R.id.txnRelativeLayout);
                                    linearLayout1.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(txnData.getWindowToken(), 0);
                                        }
                                    });

                                    LinearLayout linearLayout2 = (LinearLayout) dialog.findViewById(R.id.linearLayout);
                                    linearLayout2.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(txnData.getWindowToken(), 0);
                                        }
                                    });

                                    // Same window adjustment as the confirmation dialog: the
                                    // full-screen theme without FLAG_FULLSCREEN.
                                    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();

                                    wmlp.copyFrom(dialog.getWindow().getAttributes());
                                    wmlp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                                    dialog.getWindow().setAttributes(wmlp);
                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                } else {
                                    // Every remaining case authenticates with no dialog, for
                                    // example authType "P" with a passcode registered.
                                    authenticate(this.response.getBioTransactionRequestId(), this.response.getFidoBioAuthenticationRequest());
                                }
                            } else {
                                if (getOnError() != null) {
                                    getOnError().onError(Error.USER_NOT_YET_REGISTER);
                                }
                            }

                        } else {
                            if (getOnError() != null) {
                                getOnError().onError(Error.SERVER_RESPONSE_NOT_FOUND);
                            }
                        }
                    } else {
                        if (getOnSuccess() != null) {
                            getOnSuccess().onSuccess(null);
                        }
                    }
                } else if (getOnError() != null) {
                    getOnError().onError(new Error(responseCode, response.getFidoResponseMsg()));
                }
            }
        } else {
            // A failed call that still returned a body is reported to the SDK with the fixed code
            // 1500 before the task's error is forwarded.
            if (result.getResponse() != null) {
                FidoSdkHolder.getFidoSdk().notifyUafResult(result.getResponse().getFidoAuthenticationResponse(), (short) 1500);
            }
            if (getOnError() != null) {
                getOnError().onError(result.getError());
            }
        }
    }

    public String getAuthType() {
        return authType;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public IOperationErrorCallback getOnError() {
        return onError;
    }

    public ICreateAuthenticationResponseSuccess getOnSuccess() {
        return onSuccess;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setOnError(IOperationErrorCallback onError) {
        this.onError = onError;
    }

    public void setOnSuccess(ICreateAuthenticationResponseSuccess onSuccess) {
        this.onSuccess = onSuccess;
    }

    /**
     * Assigns the static field, so this instance setter changes usageCode for every instance.
     */
    public void setUsageCode(String usageCode) {
        DefaultCreateTransactionResponsePostExecute.usageCode = usageCode;
    }

    /**
     * Reads the shared static field, which the SDK callback may already have cleared to null.
     */
    public String getUsageCode() {
        return usageCode;
    }

    public TransactionDisplayer getmTransactionDisplayer() {
        return mTransactionDisplayer;
    }

    /**
     * Must be set before authenticate runs, since displayTransaction and onActivityResult call
     * into it.
     */
    public void setmTransactionDisplayer(
            TransactionDisplayer transactionDisplayer) {
        this.mTransactionDisplayer = transactionDisplayer;
    }

    public boolean isDisplayIndicator() {
        return displayIndicator;
    }

    public void setDisplayIndicator(boolean displayIndicator) {
        this.displayIndicator = displayIndicator;
    }

    public boolean isInAppIndicator() {
        return inAppIndicator;
    }

    /**
     * Only affects usage "T": when true, present transaction data leads straight to authentication
     * with no dialog.
     */
    public void setInAppIndicator(boolean inAppIndicator) {
        this.inAppIndicator = inAppIndicator;
    }
}
