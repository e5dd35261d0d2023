/*
 * Forwards an authentication request to AuthenticationActivity and passes its answer back to the
 * caller. onCreate reads ten extras from the starting intent, copies them under
 * AuthenticationActivity's keys and starts that activity for a result. When the result arrives,
 * onActivityResult sets this activity's result code from the returned Error, or to RESULT_OK when
 * there is none, and finishes. attachBaseContext applies the default locale from AppPreferences
 * before any resource is resolved.
 */
package com.telletro.boc.sotp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.sotp.util.LocaleUtil;

public class AuthActivity extends AppCompatActivity {

    /**
     * Keys the caller uses for its extras; the ten that are forwarded have the same string values
     * as the matching AuthenticationActivity constants.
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
    public static final String EXTRA_IN_CONFIRM = "confirm";
    public static final String EXTRA_IN_DATA1 = "data1";
    public static final String EXTRA_IN_RESTART = "restart";

    /**
     * These fields only carry values from the incoming intent to the outgoing one within onCreate.
     */
    private String deviceToken;
    private String txnData;
    private String authType;
    private String usageCode;
    private boolean displayIndicator;
    private boolean inAppIndicator;
    private boolean allowSmsOtpAuthSwitching;
    private String wordingIndicator;
    private String specWordIndicator;
    private String data1;

    private Intent authenticationIntent;
    @Override
    public void attachBaseContext(Context newBase) {
        // Runs before onCreate, so every string this activity resolves uses the stored default
        // locale rather than the device locale.
        super.attachBaseContext(LocaleUtil.setAppLocale(newBase, com.telletro.boc.authapp.http.AppPreferences.getDefaultLocale()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Error error;
        // The request code is not checked, so any returning result is handled the same way. If the
        // child returns an Error whose getCode() is X, the caller receives result code X;
        // otherwise it receives RESULT_OK. In both cases the same data intent is passed on.
        if (data.hasExtra("error")){
            error = (Error)data.getSerializableExtra("error");
            setResult(error.getCode(), data);
        } else {
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys fall back to null for strings, false for displayIndicator, and true for
        // inAppIndicator and allowSmsOtpAuthSwitching.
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
        authenticationIntent = new Intent(this, AuthenticationActivity.class);
        authenticationIntent.putExtra(AuthenticationActivity.EXTRA_IN_DEVICE_TOKEN, deviceToken);
        authenticationIntent.putExtra(AuthenticationActivity.EXTRA_IN_TXN_DATA, txnData);
        authenticationIntent.putExtra(AuthenticationActivity.EXTRA_IN_AUTH_TYPE, authType);
        authenticationIntent.putExtra(AuthenticationActivity.EXTRA_IN_USAGE_CODE, usageCode);
        authenticationIntent.putExtra(AuthenticationActivity.EXTRA_IN_DISPLAY_INDICATOR, displayIndicator);
        authenticationIntent.putExtra(AuthenticationActivity.EXTRA_IN_IN_APP, inAppIndicator);
        authenticationIntent.putExtra(AuthenticationActivity.EXTRA_IN_ALLOW_SMS_OTP_AUTH_SWITCHING, allowSmsOtpAuthSwitching);
        authenticationIntent.putExtra(AuthenticationActivity.EXTRA_IN_WORDING_INDICATOR, wordingIndicator);
        authenticationIntent.putExtra(AuthenticationActivity.EXTRA_IN_SPECWORD_INDICATOR, specWordIndicator);
        authenticationIntent.putExtra(AuthenticationActivity.EXTRA_IN_DATA1, data1);

        // No layout is set, so this activity shows nothing of its own while AuthenticationActivity
        // runs.
        startActivityForResult(authenticationIntent, 21);
    }

}
