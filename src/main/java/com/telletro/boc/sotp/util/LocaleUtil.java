/*
 * Sets the resources' locale from a short language code: "TC", "SC" and "EN" map to Taiwan, China
 * and English. Any other code falls back to China; a null code makes the string switch throw
 * NullPointerException.
 */
package com.telletro.boc.sotp.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleUtil {

    public static Context setAppLocale(Context context, String lang) {
        applyLocaleConfig(context, lang);
        return context;
    }

    public static void applyLocaleConfig(Context ctx, String lang) {
        Resources res = ctx.getResources();
        Configuration conf = res.getConfiguration();

        Locale requiredLocale = Locale.CHINA;
        switch(lang){
            case "TC":
                requiredLocale = Locale.TAIWAN;
                break;
            case "SC":
                requiredLocale = Locale.CHINA;
                break;
            case "EN":
                requiredLocale = Locale.ENGLISH;
                break;
            default:break;
        }

        // APIs 17+ ONLY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API 17 and above use setLocale(); older versions assign the locale field directly.
            // Both are pushed back through updateConfiguration().
            conf.setLocale(requiredLocale);
        } else { // Below API 17
            conf.locale = requiredLocale;
        }

        res.updateConfiguration(conf, res.getDisplayMetrics());
    }
}
