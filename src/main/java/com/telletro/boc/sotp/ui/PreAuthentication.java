/*
 * Shows a pre-authentication screen. onCreate reads the launch extras and starts FIDO SDK
 * initialisation, and the user then starts a login or transaction flow through SotpNavigator with
 * request code 21. The inProgress flag is set on launch and cleared when a result arrives or the
 * user goes back, so a second launch is blocked while one is outstanding. A returned result either
 * finishes this screen at once, with the error code as the result code, or is kept in
 * pendingResult until the user presses back or the up arrow. If SDK initialisation fails, the
 * screen finishes through onError with SDK_NOT_INITIALIZE.
 */
package com.telletro.boc.sotp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brilalix.com.R;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.sotp.util.LocaleUtil;
import com.telletro.boc.sotp.util.SotpNavigator;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;

public class PreAuthentication extends AppCompatActivity implements IUafInitialiseCallback, IOperationErrorCallback {

    public static final String EXTRA_IN_DEVICE_TOKEN = "deviceToken";
    public static final String EXTRA_IN_AUTH_TYPE = "authType";
    public static final String EXTRA_IN_SECURITY_TIPS = "securityTips";
    public static final String EXTRA_IN_USER_CANCEL = "userCancel";
    public static final String EXTRA_IN_ONLINE_INDICATOR = "onlineIndicator";
    public static final String EXTRA_IN_SMS_OTP_AUTH_SWITCHING = "smsOtpAuthSwitching";
    public static final String EXTRA_IN_WORDING_INDICATOR = "wordingIndicator";
    public static final String EXTRA_IN_SPECWORD_INDICATOR = "specWordIndicator";
    public static final String EXTRA_IN_DATA1 = "data1";

    /**
     * Copied from the launch extras in onCreate and passed unchanged into every
     * SotpNavigator.launchAuth call.
     */
    private String deviceToken;
    private String authType;
    private boolean onlineIndicator;
    private boolean smsOtpAuthSwitching;
    private String wordingIndicator;
    private String specWordIndicator;
    private String data1;
    /**
     * Holds the Base64 text of the tips HTML, which is decoded only when the tips dialog opens; a
     * null value shows an empty page.
     */
    private String securityTipsHtml;

    /**
     * Holds the last flow result that did not finish this screen; onBackPressed returns it in
     * place of a fresh cancel result.
     */
    private Intent pendingResult;
    /**
     * Stays true from a login or transaction launch until onActivityResult or back, so a double
     * tap starts only one flow.
     */
    private boolean inProgress;

    private boolean isKeyIdPresent() {
        if (FidoSdkHolder.getContext() == null) {
            FidoSdkHolder.setContext(this);
        }

        return !AppPreferences.isBlank(AppPreferences.getKeyId());
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Passes the base context through LocaleUtil.setAppLocale with the stored locale, so
        // resource lookups in this activity use the returned context.
        super.attachBaseContext(LocaleUtil.setAppLocale(newBase, AppPreferences.getLocale(newBase)));
    }

    public void login(View v) {
        if (inProgress) {
            return;
        }
        inProgress = true;

        // Starts the flow with "S" as the fourth argument; transaction differs only by passing
        // "T". The result comes back in onActivityResult.
        SotpNavigator.launchAuth(deviceToken, "", authType, "S", true, onlineIndicator, smsOtpAuthSwitching, wordingIndicator, specWordIndicator, false, data1, this, 21);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared before the result is inspected, so any outcome, kept or not, allows a new
        // launch.
        inProgress = false;
        if (data.hasExtra("error")) {
            Error error = (Error) data.getSerializableExtra("error");
            // Error code 3 keeps this screen open and is only stored for the back action
            if (error.getCode() != 3) {
                setResult(error.getCode(), data);
                finish();
                return;
            }
        } else if (data.hasExtra("checkPolicy")) {
            return;
        }
        // Reached for error code 3 or for a result with neither extra; such a result is returned
        // only when the user goes back.
        pendingResult = data;
    }

    @Override
    public void onBackPressed() {
        inProgress = false;
        // Stays the result code when a stored result carries no error extra.
        int errorCode = -1;
        Intent intent;
        // With nothing stored, back reports a user cancel built from the SDK's USER_CANCELLED code
        // and message, with hasTransaction set to false.
        if (pendingResult == null) {
            intent = new Intent();
            intent.putExtra("hasTransaction", false);
            Error error = new Error();
            error.setCode(com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getCode());
            error.setMessage(com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getMessage());
            intent.putExtra("error", error);
            errorCode = error.getCode();
        } else {
            intent = pendingResult;
            if (pendingResult.hasExtra("error")) {
                Error error = (Error) pendingResult.getSerializableExtra("error");
                errorCode = error.getCode();
            }
        }
        // The result code mirrors the error code, so a caller can branch on it without unpacking
        // the Intent.
        setResult(errorCode, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tlk_pre_auth);

        // This activity is both callbacks; only initialisation failure acts, through
        // onUafInitialiseFailed.
        FidoSdkHolder.initialise(this, this);

        inProgress = false;

        // A caller must start this activity with extras, because a null getExtras() would throw
        // here; missing string extras become null.
        deviceToken = getIntent().getExtras().getString(EXTRA_IN_DEVICE_TOKEN, null);
        authType = getIntent().getExtras().getString(EXTRA_IN_AUTH_TYPE, null);
        securityTipsHtml = getIntent().getExtras().getString(EXTRA_IN_SECURITY_TIPS, null);
        // Both switches default to true when the caller omits them.
        onlineIndicator = getIntent().getExtras().getBoolean(EXTRA_IN_ONLINE_INDICATOR, true);
        smsOtpAuthSwitching = getIntent().getExtras().getBoolean(EXTRA_IN_SMS_OTP_AUTH_SWITCHING, true);
        wordingIndicator = getIntent().getExtras().getString(EXTRA_IN_WORDING_INDICATOR, null);
        specWordIndicator = getIntent().getExtras().getString(EXTRA_IN_SPECWORD_INDICATOR, null);
        data1 = getIntent().getExtras().getString(EXTRA_IN_DATA1, null);

        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.pre_auth_title));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The up arrow appears only if the layout has a toolbar; onSupportNavigateUp sends it to
        // onBackPressed.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_navigate_before_red_24dp);
        }
    }

    @Override
    public void onError(Error error) {
        // Finishes with the error under "error" and its code as the result code, the same shape
        // onActivityResult forwards.
        Intent intent = new Intent();
        intent.putExtra("error", error);
        setResult(error.getCode(), intent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onUafInitialiseComplete() {
    }

    @Override
    public void onUafInitialiseFailed(int theErrorCode, String theErrorMessage) {
        onError(Error.SDK_NOT_INITIALIZE);
    }

    public void securityTips(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.tlk_pre_auth_tips);

        WebView webView = (WebView) dialog.findViewById(R.id.tips);
        // Scripts are turned off before the decoded tips HTML is loaded into the dialog.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadDataWithBaseURL("", securityTipsHtml == null ? "" : new String(Base64.decode(securityTipsHtml.getBytes(), 2)), "text/html", "UTF-8", "");

        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Touching outside does not close the dialog; the close icon dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.7f);

        dialog.show();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Applied after show(), copying the shown window's attributes so only width, height and
        // gravity change; on a display 2000 pixels tall the height becomes 1600.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) (metrics.heightPixels * 0.8f);
        lp.gravity = Gravity.CENTER;

        dialog.getWindow().setAttributes(lp);
    }


    public void transaction(View v) {
        if (inProgress) {
            return;
        }
        inProgress = true;

        // Same as login except for "T" as the fourth argument.
        SotpNavigator.launchAuth(deviceToken, "", authType, "T", true, onlineIndicator, smsOtpAuthSwitching, wordingIndicator, specWordIndicator, false, data1, this, 21);
    }

}
