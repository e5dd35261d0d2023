/*
 * Before the activity attaches its base context, reads the locale saved in app preferences and
 * attaches the context LocaleUtil.setAppLocale returns for it instead.
 */
package com.qualevik.sdk.authenticator.capture;

import android.content.Context;

import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.sotp.util.LocaleUtil;

public class CustomCaptureActivity extends CaptureActivity {

    @Override
    public void attachBaseContext(Context context) {
        String locale = AppPreferences.getLocale(context);
        Context con = LocaleUtil.setAppLocale(context, locale);
        super.attachBaseContext(con);
    }
}
