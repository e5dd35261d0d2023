/*
 * Runs a soft-token authentication and returns either an OTP or an Error to the activity that
 * started it. onCreate only starts FIDO SDK initialisation. onUafInitialiseComplete reads the
 * extras, checks registration, fingerprint state and device verification, then launches
 * CreateTransactionRequestTask, whose post-execute handler calls back into onError or onSuccess.
 * onSuccess derives the OTP from txnData and the response's control timestamp and either returns
 * it at once or shows it in a secure dialog with a 60-second countdown. State shared across these
 * steps includes txnData, elapsedSeconds (guarded by the activity's monitor) and static settings
 * on PasscodeCapture and FingerprintCapture.
 */
package com.telletro.boc.sotp.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.brilalix.com.R;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telletro.boc.authapp.http.AuthAppLauncher;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.JsonMapper;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.sotp.model.SoftTokenAuthenticationResponseResponse;
import com.telletro.boc.sotp.model.SoftTokenDeviceVerifyResponse;
import com.telletro.boc.sotp.passcode.PasscodeCapture;
import com.telletro.boc.sotp.task.CreateTransactionRequestTask;
import com.telletro.boc.sotp.task.DefaultCreateAuthenticationResponsePostExecute;
import com.telletro.boc.sotp.task.DefaultCreateTransactionRequestPostExecute;
import com.telletro.boc.sotp.task.DefaultCreateTransactionResponsePostExecute;
import com.telletro.boc.sotp.task.DeviceVerifyTask;
import com.telletro.boc.sotp.task.GenerateOtpTask;
import com.telletro.boc.sotp.task.LockFioIdTask;
import com.telletro.boc.sotp.util.KeyStoreHelper;
import com.telletro.boc.sotp.util.LocaleUtil;

/**
 * The activity is the single receiver of SDK initialisation, task errors and task success for the
 * whole flow.
 */
public class AuthenticationActivity extends AppCompatActivity implements IUafInitialiseCallback, IOperationErrorCallback,
        DefaultCreateAuthenticationResponsePostExecute.ICreateAuthenticationResponseSuccess {

    /**
     * AuthActivity writes its extras under these same key strings.
     */
    public static final String EXTRA_IN_DEVICE_TOKEN = "deviceToken";
    public static final String EXTRA_IN_TXN_DATA = "txnData";
    public static final String EXTRA_IN_AUTH_TYPE = "authType";
    public static final String EXTRA_IN_USAGE_CODE = "usageCode";
    public static final String EXTRA_IN_DISPLAY_INDICATOR = "displayIndicator";
    public static final String EXTRA_IN_IN_APP = "inAppIndicator";
    public static final String EXTRA_IN_ALLOW_SMS_OTP_AUTH_SWITCHING = "allowSmsOtpAuthSwitching";
    public static final String EXTRA_IN_WORDING_INDICATOR = "wordingIndicator";
    public static final String EXTRA_IN_SPECWORD_INDICATOR = "specWordIndicator";
    public static final String EXTRA_IN_DATA1 = "data1";

    /**
     * Created in onUafInitialiseComplete only after every check passes, then handed to the
     * transaction post-execute handler. onActivityResult forwards results to it.
     */
    private TransactionDisplayer transactionDisplayer;

    private String deviceToken;
    private String txnData;
    private String authType;
    private String usageCode;
    private boolean displayIndicator;
    private boolean inAppIndicator;
    private boolean allowSmsOtpAuthSwitching;
    private String wordingIndicator;
    private String specWordIndicator;
    /**
     * Stays false unless data1 carries an allowChangePasscode entry. It decides whether the reset
     * controls in the OTP dialog are made visible.
     */
    private boolean allowChangePasscode;
    private String data1;

    /**
     * Mode value passed to the TransactionDisplayer constructor.
     */
    private static final int displayerMode = 10;

    private TextView timeoutText;
    /**
     * Seconds counted by the countdown thread. The dialog buttons set it to 60 to end the loop,
     * and all access in the countdown and the buttons happens under the activity's monitor.
     */
    private int elapsedSeconds = 0;
    /**
     * Created during field initialisation on the thread that builds the activity. Runnables posted
     * from the countdown thread therefore run there, which is where the TextView is updated.
     */
    private Handler handler = new Handler();

    /**
     * Name of the private file removed by clearLocalData.
     */
    private final String encPreOtpFileName = "encPreOtp";
    /**
     * Serialises the success response into the "response" extra.
     */
    private JsonMapper responseConverter = new JsonMapper();

    /**
     * Re-enrols the "D409#0302" authenticator with the stored FIO key and app id. If a key id is
     * stored, it then deregisters the native authenticator. A reenrol exception is only printed,
     * so deregistration and clearing still run.
     */
    private void resetAuthenticator() {
        try {
            FidoSdkHolder.getFidoSdk().reenrol("D409#0302",
                    com.telletro.boc.authapp.http.AppPreferences.getFioKey(),
                    com.telletro.boc.authapp.http.AppPreferences.getAppId());
        } catch (UafProcessingException e) {
            e.printStackTrace();
        }

        if (!com.telletro.boc.authapp.http.AppPreferences.isBlank(com.telletro.boc.authapp
                .http.AppPreferences.getKeyId())) {
            // Builds the UAF deregistration request by concatenation. For example, appID A, aaid X
            // and keyID K give
            // [{"header":{"upv":{"major":1,"minor":0},"op":"Dereg","appID":"A"},"authenticators":[{"aaid":"X","keyID":"K"}]}].
            String json = "[{" +
                    "\"header\":{" +
                    "\"upv\":{" +
                    "\"major\":1," +
                    "\"minor\":0" +
                    "}," +
                    "\"op\":" + "\"Dereg\"," +
                    "\"appID\":" + "\"" + com.telletro.boc.authapp.http.AppPreferences.getAppId() +
                    "\"" +
                    "}," +
                    "\"authenticators\":" +
                    "[{" +
                    "\"aaid\":" + "\"" + com.telletro.boc.authapp.http.AppPreferences.getNativeAaid() + "\"," +
                    "\"keyID\":" + "\"" + com.telletro.boc.authapp.http.AppPreferences.getKeyId() +
                    "\"" +
                    "}]" +
                    "}]";

            // Both callbacks clear local data, so the stored ids are wiped whether or not the SDK
            // deregistration succeeds.
            FidoSdkHolder.getFidoSdk().deregister(json, new IUafDeregistrationCallback() {
                @Override
                public void onUafDeregistrationComplete() {
                    clearLocalData();
                }

                @Override
                public void onUafDeregistrationFailed(int i, String s) {
                    clearLocalData();
                }
            });
        } else {
            // With no key id there is nothing to deregister, so local data is cleared at once.
            clearLocalData();
        }
    }

    /**
     * Nulls the stored ids and blacklist flag, sets the offline attempt counter to -1, deletes
     * both keystore aliases and removes the stored file.
     */
    private void clearLocalData() {
        com.telletro.boc.authapp.http.AppPreferences.setKeyId(null);
        com.telletro.boc.authapp.http.AppPreferences.setFioKey(null);
        com.telletro.boc.authapp.http.AppPreferences.setAppId(null);
        com.telletro.boc.authapp.http.AppPreferences.setNativeAaid(null);
        com.telletro.boc.authapp.http.AppPreferences.setPasscodeKeyId(null);
        com.telletro.boc.authapp.http.AppPreferences.setOfflineCurrentAttempts(-1);
        com.telletro.boc.authapp.http.AppPreferences.setBlackListAuthenticator(null);
        KeyStoreHelper.deleteKey("POTP_RSA_KEY");
        KeyStoreHelper.deleteKey("OT_RSA_KEY");
        FidoSdkHolder.getContext().deleteFile(encPreOtpFileName);
    }

    /**
     * Returns false only when the API level is at least M, the manager exists, the permission is
     * granted, hardware is detected and no fingerprint is enrolled. Every other case returns true,
     * so a device without a sensor on API 28 counts as available.
     */
    private boolean isFingerprintAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fing = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (fing != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                    && fing.isHardwareDetected()) {
                return fing.hasEnrolledFingerprints();
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Unlike AuthActivity, this uses the locale stored for newBase rather than the default
        // locale.
        super.attachBaseContext(LocaleUtil.setAppLocale(newBase, com.telletro.boc.authapp
                .http.AppPreferences.getLocale(newBase)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from activities started through the displayer are handed to it. The root view's
        // background is then reset to white.
        transactionDisplayer.processActivityResult(requestCode, resultCode, data);
        findViewById(R.id.empty_view).getRootView().setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * The empty body swallows Back, so the activity only leaves through the finish calls in
     * onError or onSuccess.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this class on FingerprintCapture before the SDK starts.
        com.telletro.boc.sotp.passcode.FingerprintCapture.hostActivity = getClass();
        // Initialisation reports back to this activity. The rest of the flow continues in
        // onUafInitialiseComplete or onUafInitialiseFailed, and no layout is set until then.
        FidoSdkHolder.initialise(this, this);
    }

    @Override
    public void onError(Error error) {
        // Both result paths delete the OT_RSA_KEY alias first.
        KeyStoreHelper.deleteKey("OT_RSA_KEY");

        Intent data = new Intent();
        // hasTransaction is false only for the NO_TRANSACTION code. For example,
        // USER_NOT_YET_REGISTER yields true.
        data.putExtra("hasTransaction", error == null || error.getCode() != Error
                .NO_TRANSACTION.getCode());
        data.putExtra("error", error);
        // The result code is the error's code; AuthActivity reads the "error" extra and forwards
        // that same code to its caller.
        setResult(error.getCode(), data);

        // When the account is locked, the stored FIO id is locked through LockFioIdTask if one
        // exists. The local "D409#0302" authenticator is then unlocked if the SDK reports it
        // Locked, and unlock failures are ignored.
        if (error.getCode() == Error.USER_ACCOUNT_LOCKED.getCode()) {
            if (!com.telletro.boc.authapp.http.AppPreferences.isBlank(com.telletro.boc
                    .authapp.http.AppPreferences.getFioKey())) {
                new LockFioIdTask(com.telletro.boc.authapp.http.AppPreferences.getFioKey())
                        .process();
            }
            if (FidoSdkHolder.getFidoSdk().getLockStatus("D409#0302")
                    == IFidoSdk.LockStatus.Locked) {
                try {
                    FidoSdkHolder.getFidoSdk().unlock("D409#0302",
                            com.telletro.boc.authapp.http.AppPreferences.getFioKey(),
                            com.telletro.boc.authapp.http.AppPreferences.getAppId());
                } catch (UafProcessingException e) {
                }
            }
        } else if (error.getCode() == 615) {
            // Code 615 triggers a full authenticator reset and is reported as USER_ACCOUNT_LOCKED,
            // replacing the result set above.
            resetAuthenticator();
            data.putExtra("error", Error.USER_ACCOUNT_LOCKED);
            setResult(Error.USER_ACCOUNT_LOCKED.getCode(), data);
        }
        txnData = null;
        data.putExtra("restart", false);
        finish();
    }

    @Override
    public void onSuccess(SoftTokenAuthenticationResponseResponse response) {
        // A null response sets hasTransaction to false and is redirected to
        // onError(NO_TRANSACTION), which builds its own intent, so this one is dropped.
        KeyStoreHelper.deleteKey("OT_RSA_KEY");
        final Intent data = new Intent();
        data.putExtra("hasTransaction", response != null);
        data.putExtra("response", responseConverter.toJson(response));
        if (response == null) {
            onError(Error.NO_TRANSACTION);
            return;
        }

        GenerateOtpTask generate = new GenerateOtpTask();
        // A successful authentication resets the offline attempt counter to -1, the same value
        // clearLocalData stores.
        com.telletro.boc.authapp.http.AppPreferences.setOfflineCurrentAttempts(-1);
        // For usage code T (any case), txnData is replaced by the value held statically in
        // DefaultCreateTransactionResponsePostExecute, which is then nulled. If that value is
        // blank, PasscodeCapture's value is used instead, followed by
        // PasscodeCapture.enrollWithPasscode(null). For other usage codes the incoming txnData is
        // kept.
        if (!com.telletro.boc.authapp.http.AppPreferences.isBlank(this.usageCode)) {
            if(this.usageCode.equalsIgnoreCase("T")) {
                String tmpTrnsData = DefaultCreateTransactionResponsePostExecute.getmTxnData();
                if (!com.telletro.boc.authapp.http.AppPreferences.isBlank(tmpTrnsData)) {
                    txnData = DefaultCreateTransactionResponsePostExecute.getmTxnData();
                    DefaultCreateTransactionResponsePostExecute.setmTxnData(null);
                } else {
                    if(!com.telletro.boc.authapp.http.AppPreferences.isBlank(PasscodeCapture.getTxnData())) {
                        txnData = PasscodeCapture.getTxnData();
                        PasscodeCapture.enrollWithPasscode(null);
                    }
                }
            }
        }
        //optain otp
        String otp = generate.generateOtp(txnData, response.getControlTS());
        // Every branch below returns this same data intent, so the caller gets the otp extra on
        // any successful finish, including the reset-button path.
        data.putExtra("otp", otp);

        // A null response has already returned, so only displayIndicator decides between the
        // dialog and an immediate result.
        if (displayIndicator && response != null) {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // FLAG_SECURE keeps the shown OTP out of screenshots and the recent-apps preview.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.setContentView(R.layout.tlk_display_otp);
            Button btnConfirm = (Button) dialog.findViewById(R.id.txnConfirmBtn);
            timeoutText = (TextView) dialog.findViewById(R.id.timeout);
            TextView txtOtp = (TextView) dialog.findViewById(R.id.otp);
            txtOtp.setText(otp);

            //start timeout by threading
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each tick takes the activity's monitor, re-checks the limit, increments,
                    // posts a label update and finishes at 60. The sleep happens outside the lock
                    // so the buttons can take it. After 15 ticks the label shows 45. If a button
                    // has set the value to 60, the inner check stops the loop without finishing
                    // again.
                    while (elapsedSeconds < 60) {
                        synchronized (AuthenticationActivity.this) {
                            if (elapsedSeconds >= 60) {
                                break;
                            }
                            elapsedSeconds = elapsedSeconds + 1;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // elapsedSeconds is read when the runnable runs on the
                                    // handler's thread, not when it is posted.
                                    timeoutText.setText(getResources().getString(R.string.warning_otp_time_out_1) + " " +
                                            (60 - elapsedSeconds) + " " + getResources().getString(R.string.warning_otp_time_out_2));
                                }
                            });
                            //if zero, return back to merchant
                            if (elapsedSeconds == 60) {
                                // On timeout the OTP is still returned with RESULT_OK, but restart
                                // is true; dismiss, setResult and finish are called from the
                                // countdown thread.
                                dialog.dismiss();
                                data.putExtra("restart", true);
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            }
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            t.start();

            // if user tap confirm, return to merchant
            btnConfirm.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting elapsedSeconds to 60 under the monitor ends the countdown loop at
                    // its next check. Confirm returns the OTP with restart false.
                    dialog.dismiss();
                    synchronized (AuthenticationActivity.this) {
                        elapsedSeconds = 60;
                    }
                    txnData = null;
                    data.putExtra("restart", false);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });

            TextView displayOtpTitle = (TextView) dialog.findViewById(R.id.toolbar_title);
            Toolbar toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.mipmap.ic_navigate_before_red_24dp);
            // The toolbar back icon behaves exactly like the confirm button.
            toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    synchronized (AuthenticationActivity.this) {
                        elapsedSeconds = 60;
                    }
                    txnData = null;
                    data.putExtra("restart", false);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });

            TextView info1 = (TextView) dialog.findViewById(R.id.info1);

            TextView titleOtp = (TextView) dialog.findViewById(R.id.display_otp_title);
            TextView info3 = (TextView) dialog.findViewById(R.id.tvInfo3);
            TextView info4 = (TextView) dialog.findViewById(R.id.tvInfo4);
            Button btnReset = (Button) dialog.findViewById(R.id.btnReset);
            // usageCode passed the isBlank check in onUafInitialiseComplete. Code T selects the
            // transaction strings and any other code the general ones.
            if(this.usageCode.equalsIgnoreCase("T")) {
                displayOtpTitle.setText(getResources().getString(R.string.pre_auth_title_1));
                info1.setText(getResources().getString(R.string.warning_input_pin_tran));
                titleOtp.setText(getResources().getString(R.string.display_otp_txn));
            } else {
                info1.setText(getResources().getString(R.string.warning_input_pin));
                displayOtpTitle.setText(getResources().getString(R.string.pre_auth_title_2));
                titleOtp.setText(getResources().getString(R.string.display_otp));
            }
            // These controls are made visible only when data1 allowed passcode change; otherwise
            // their layout visibility stands.
            if (allowChangePasscode) {
                info3.setVisibility(View.VISIBLE);
                info4.setVisibility(View.VISIBLE);
                btnReset.setVisibility(View.VISIBLE);
            }
            // Reset returns RESULT_OK with a RESET_MOBILE_TOKEN error extra; AuthActivity sees
            // that extra and converts the result code to that error's code.
            btnReset.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    synchronized (AuthenticationActivity.this) {
                        elapsedSeconds = 60;
                    }
                    txnData = null;
                    data.putExtra("error", Error.RESET_MOBILE_TOKEN);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });

            // FLAG_FULLSCREEN is cleared from the full-screen theme so the status bar stays
            // visible while the dialog fills the screen.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            dialog.getWindow().setAttributes(layoutParams);

            // With cancelling disabled, the dialog closes only through the three buttons or the
            // timeout.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {//不是要拿otp輸入在merchant的畫面，就是使用自己的textview
            // Without a display request, the OTP goes straight back to the caller with restart
            // false.
            txnData = null;
            data.putExtra("restart", false);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onUafInitialiseComplete() {
        // An unregistered user ends the flow before any layout is set.
        if (com.telletro.boc.authapp.http.AppPreferences.isBlank(com.telletro.boc
                .authapp.http.AppPreferences.getFioKey())) {
            onError(Error.USER_NOT_YET_REGISTER);
            return;
        }

        // This layout supplies the empty_view that onActivityResult uses.
        setContentView(R.layout.tlk_empty);

        // Defaults match AuthActivity's: null strings, displayIndicator false, and inAppIndicator
        // and SMS switching true.
        deviceToken = getIntent().getExtras().getString(EXTRA_IN_DEVICE_TOKEN, null);
        txnData = getIntent().getExtras().getString(EXTRA_IN_TXN_DATA, null);
        authType = getIntent().getExtras().getString(EXTRA_IN_AUTH_TYPE, null);
        usageCode = getIntent().getExtras().getString(EXTRA_IN_USAGE_CODE, null);
        displayIndicator = getIntent().getExtras().getBoolean(EXTRA_IN_DISPLAY_INDICATOR, false);
        inAppIndicator = getIntent().getExtras().getBoolean(EXTRA_IN_IN_APP, true);
        allowSmsOtpAuthSwitching = getIntent().getExtras().getBoolean(EXTRA_IN_ALLOW_SMS_OTP_AUTH_SWITCHING, true);
        wordingIndicator = getIntent().getExtras().getString(EXTRA_IN_WORDING_INDICATOR, null);
        specWordIndicator = getIntent().getExtras().getString(EXTRA_IN_SPECWORD_INDICATOR, null);
        data1 = getIntent().getExtras().getString(EXTRA_IN_DATA1, null);

        // The fingerprint-change check applies to every auth type except P.
        if (!authType.equalsIgnoreCase("P")) {
            if (AuthAppLauncher.isFingerprintChanged(this)) {
                onError(Error.FINGERPRINT_CHANGED);
                return;
            }
        }

        if (com.telletro.boc.authapp.http.AppPreferences.isBlank(usageCode)) {
            onError(Error.EMPTY_USAGE_CODE);
            return;
        }

        // With no enrolled fingerprint, a stored key id means FINGERPRINT_CHANGED. Without a key
        // id the flow falls back to passcode type P.
        if (!authType.equalsIgnoreCase("P") && !isFingerprintAvailable()) {
            if (!com.telletro.boc.authapp.http.AppPreferences.isBlank(com.telletro.boc
                    .authapp.http.AppPreferences.getKeyId())) {
                onError(Error.FINGERPRINT_CHANGED);
                return;
            } else {
                authType = "P";
            }
        }

        // Comparisons below ignore case, but the value handed to the tasks is upper case, so "f"
        // becomes "F".
        if (authType != null) { // must be upper case
            authType = authType.toUpperCase();
        }

        // fidoRegistered stays false if the SDK throws.
        boolean fidoRegistered = false;
        try {
            fidoRegistered = FidoSdkHolder.getFidoSdk().isRegistered(com.telletro.boc.authapp.http.AppPreferences.getNativeAaid(),
                    com.telletro.boc.authapp.http.AppPreferences.getFioKey(),
                    com.telletro.boc.authapp.http.AppPreferences.getAppId());
        } catch (UafProcessingException e) {
            e.printStackTrace();
        }
        // The passcode check uses the same "D409#0302" authenticator id as resetAuthenticator and
        // onError.
        boolean passcodeRegistered = FidoSdkHolder.getFidoSdk().isRegistered("D409#0302",
                com.telletro.boc.authapp.http.AppPreferences.getFioKey(),
                com.telletro.boc.authapp.http.AppPreferences.getAppId());

        // The requested authenticator type must already be registered, or the flow ends with
        // AUTHENTICATOR_NOT_FOUND.
        if (authType.equalsIgnoreCase("F") && !fidoRegistered) {
            onError(Error.AUTHENTICATOR_NOT_FOUND);
            return;
        }

        if (authType.equalsIgnoreCase("P") && !passcodeRegistered) {
            onError(Error.AUTHENTICATOR_NOT_FOUND);
            return;
        }

        // data1 is parsed as a JSON object and only allowChangePasscode is read, so
        // {"allowChangePasscode":true} enables the reset controls.
        if (!com.telletro.boc.authapp.http.AppPreferences.isBlank(data1)) {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(data1).getAsJsonObject();
            JsonElement allowChange = jsonObject.get("allowChangePasscode");
            if (allowChange != null) {
                this.allowChangePasscode = allowChange.getAsBoolean();
            }
        }

        // These static settings must be in place before verification, because isSmsSwitchEnabled
        // is read back below.
        PasscodeCapture.setSmsSwitchEnabled(allowSmsOtpAuthSwitching);
        PasscodeCapture.storePasscodeHash(wordingIndicator);
        PasscodeCapture.matchPasscode(specWordIndicator);

        // process() returns the verification response directly, and a null response is treated as
        // DEVICE_CHECKING_ERROR.
        DeviceVerifyTask verifyTask = new DeviceVerifyTask(this, authType);
        SoftTokenDeviceVerifyResponse deviceVerifyResponse = verifyTask.process();

        if (deviceVerifyResponse == null) {
            onError(Error.DEVICE_CHECKING_ERROR);
            return;
        }

        // Any failure code other than 814 ends the flow. Codes 553–556 set blacklist B and 557–560
        // set F. Any of 553–560 becomes SWITCH_SMS_OTP_AUTH when SMS switching is on, passcode is
        // registered and authType is not F. Otherwise the server's code and message are returned.
        // Code 557 with authType P, switching on and passcode registered gives blacklist F and
        // SWITCH_SMS_OTP_AUTH.
        if (!deviceVerifyResponse.getResult()) {
            if (deviceVerifyResponse.getCode() != 814) {
                if (deviceVerifyResponse.getCode() == 553
                        || deviceVerifyResponse.getCode() == 554
                        || deviceVerifyResponse.getCode() == 555
                        || deviceVerifyResponse.getCode() == 556) {
                    com.telletro.boc.authapp.http.AppPreferences.setBlackListAuthenticator("B");
                }

                if (deviceVerifyResponse.getCode() == 557
                        || deviceVerifyResponse.getCode() == 558
                        || deviceVerifyResponse.getCode() == 559
                        || deviceVerifyResponse.getCode() == 560) {
                    com.telletro.boc.authapp.http.AppPreferences.setBlackListAuthenticator("F");
                }

                if ((deviceVerifyResponse.getCode() == 553
                        || deviceVerifyResponse.getCode() == 554
                        || deviceVerifyResponse.getCode() == 555
                        || deviceVerifyResponse.getCode() == 556
                        || deviceVerifyResponse.getCode() == 557
                        || deviceVerifyResponse.getCode() == 558
                        || deviceVerifyResponse.getCode() == 559
                        || deviceVerifyResponse.getCode() == 560)
                        && PasscodeCapture.isSmsSwitchEnabled() && passcodeRegistered && !authType.equalsIgnoreCase("F")) {
                    onError(Error.SWITCH_SMS_OTP_AUTH);
                    return;
                }

                onError(new Error(deviceVerifyResponse.getCode(), deviceVerifyResponse.getMessage()));
                return;
            }

            // Code 814 continues with the passcode instead: this requires a registered passcode,
            // sets blacklist F and forces authType to P.
            if (!passcodeRegistered) {
                onError(Error.AUTHENTICATOR_NOT_FOUND);
                return;
            }
            com.telletro.boc.authapp.http.AppPreferences.setBlackListAuthenticator("F");
            authType = "P";
        } else {
            // Successful verification clears any earlier blacklist flag.
            com.telletro.boc.authapp.http.AppPreferences.setBlackListAuthenticator(null);
        }

        // Every earlier exit leaves transactionDisplayer null.
        transactionDisplayer = new TransactionDisplayer(this, displayerMode);

        // The post-execute handler receives this activity as both error and success callback, plus
        // every request value. The outcome arrives later in onError or onSuccess.
        CreateTransactionRequestTask task = new CreateTransactionRequestTask();
        DefaultCreateTransactionRequestPostExecute postExecute = new DefaultCreateTransactionRequestPostExecute(this);
        postExecute.setOnError(this);
        postExecute.setOnSuccess(this);
        postExecute.setmTransactionDisplayer(transactionDisplayer);
        postExecute.setDeviceToken(deviceToken);
        postExecute.setTxnData(txnData);
        postExecute.setAuthType(authType);
        postExecute.setUsageCode(usageCode);
        postExecute.setDisplayIndicator(displayIndicator);
        postExecute.setmInAppIndicator(inAppIndicator);
        task.setOnPostExecute(postExecute);
        task.execute((Void) null);
    }


    @Override
    public void onUafInitialiseFailed(int uafStatusCode, String message) {
        // Every initialisation failure maps to SDK_NOT_INITIALIZE; the SDK's status code and
        // message are not passed on.
        onError(Error.SDK_NOT_INITIALIZE);
    }
}
