/*
 * Wraps OfflineAuthenticationActivity under the user's saved locale. It copies the incoming extras
 * onto a new intent, starts that activity for a result and relays the outcome back to its own
 * caller. If the returned data carries an "error" extra, the result code becomes that error's
 * code; otherwise it is RESULT_OK. In both cases the returned data is passed back unchanged.
 */
package com.telletro.boc.sotp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.sotp.util.LocaleUtil;

public class OfflineAuthActivity extends AppCompatActivity {
    /**
     * These keys name both the extras read from the caller and the extras forwarded to
     * OfflineAuthenticationActivity.
     */
    public final static String EXTRA_IN_DEVICE_TOKEN = "deviceToken";
    public final static String EXTRA_IN_TXN_DATA = "txnData";
    public final static String EXTRA_IN_AUTH_TYPE = "authType";
    public final static String EXTRA_IN_USAGE_CODE = "usageCode";
    public final static String EXTRA_IN_DISPLAY_INDICATOR = "displayIndicator";
    public final static String EXTRA_IN_IN_APP = "inAppIndicator";
    public final static String EXTRA_IN_WORDING_INDICATOR = "wordingIndicator";
    public final static String EXTRA_IN_RESTART = "restart";
    public final static String EXTRA_IN_SPECWORD_INDICATOR = "specWordIndicator";
    public final static String EXTRA_IN_DATA1 = "data1";

    private Intent offlineAuthIntent;
    private String deviceToken;
    private String txnData;
    private String authType;
    private String usageCode;

    private String specWordIndicator;
    private String data1;

    private boolean displayIndicator;
    private boolean inAppIndicator;
    private String wordingIndicator;

    @Override
    public void attachBaseContext(Context newBase) {
        // The locale is applied before the base context is attached, so resources load in the
        // saved language.
        super.attachBaseContext(LocaleUtil.setAppLocale(newBase, AppPreferences.getLocale(newBase)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int finalResult;
        // The child's resultCode is ignored, and only the error extra decides the result; an error
        // with code 557 finishes this activity with result code 557.
        if(data.hasExtra("error")) finalResult = ((com.telletro.boc.authapp.model.Error)data.getSerializableExtra("error")).getCode();
        else finalResult = RESULT_OK;
        setResult(finalResult, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Callers must start this activity with extras, because getExtras() is dereferenced
        // without a check.
        deviceToken = getIntent().getExtras().getString(EXTRA_IN_DEVICE_TOKEN, null);
        txnData = getIntent().getExtras().getString(EXTRA_IN_TXN_DATA, null);
        authType = getIntent().getExtras().getString(EXTRA_IN_AUTH_TYPE, null);

        usageCode = getIntent().getExtras().getString(EXTRA_IN_USAGE_CODE, null);
        specWordIndicator = getIntent().getExtras().getString(EXTRA_IN_SPECWORD_INDICATOR, null);
        data1 = getIntent().getExtras().getString(EXTRA_IN_DATA1, null);

        displayIndicator = getIntent().getExtras().getBoolean(EXTRA_IN_DISPLAY_INDICATOR, false);
        // Unlike displayIndicator, which defaults to false, inAppIndicator defaults to true when
        // the caller omits it.
        inAppIndicator = getIntent().getExtras().getBoolean(EXTRA_IN_IN_APP, true);
        wordingIndicator = getIntent().getExtras().getString(EXTRA_IN_WORDING_INDICATOR, null);

        offlineAuthIntent = new Intent(this, OfflineAuthenticationActivity.class);
        offlineAuthIntent.putExtra(EXTRA_IN_DEVICE_TOKEN, deviceToken);
        offlineAuthIntent.putExtra(EXTRA_IN_TXN_DATA, txnData);
        offlineAuthIntent.putExtra(EXTRA_IN_AUTH_TYPE, authType);
        offlineAuthIntent.putExtra(EXTRA_IN_USAGE_CODE, usageCode);
        offlineAuthIntent.putExtra(EXTRA_IN_DISPLAY_INDICATOR, displayIndicator);
        offlineAuthIntent.putExtra(EXTRA_IN_IN_APP, inAppIndicator);
        offlineAuthIntent.putExtra(EXTRA_IN_WORDING_INDICATOR, wordingIndicator);
        offlineAuthIntent.putExtra(EXTRA_IN_SPECWORD_INDICATOR, specWordIndicator);
        offlineAuthIntent.putExtra(EXTRA_IN_DATA1, data1);

        // onActivityResult does not check request code 21; any returned result is relayed.
        startActivityForResult(offlineAuthIntent, 21);
    }

}
