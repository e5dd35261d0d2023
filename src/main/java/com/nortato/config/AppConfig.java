/*
 * Process-wide static settings that init overwrites from a BOCLFModel; AppRequest reads
 * appBaseURL, bankId and headers from here on every call, so init must run before any request.
 */
package com.nortato.config;

import android.content.Context;

import com.nortato.bean.BOCLFModel;

import java.util.Map;

/** Settings of one launch-flow run, taken from the BOCLFModel the host hands to NortaTo.Launch. */
public class AppConfig {
    public static String preferencesName = "boclf_pref";
    public static String defaultUpdateUrl = "";
    public static String envType = "PROD";
    public static String appBaseURL = "";
    public static String bankId = "";
    public static String bundleId = "";
    public static String language = "";
    public static Map<String, String> headers;

    public static void init(Context context, BOCLFModel model) {
        // A null appLink keeps the earlier defaultUpdateUrl.
        if (model.getAppLink() != null) {
            defaultUpdateUrl = model.getAppLink();
        }
        appBaseURL = model.getAppBaseURL();
        bankId = model.getBankId();
        bundleId = model.getBundleId();
        language = model.getLanguage();
        headers = model.getHeaders();
        // E.g. bundleId "com.x.app" gives "com.x.app.boclf_pref"; a null bundleId keeps the
        // earlier name.
        if (bundleId != null) {
            preferencesName = bundleId + ".boclf_pref";
        }
    }
}
