/*
 * Defines preference file names and keys, and opens private SharedPreferences files by name. The
 * stock-watch pair stores and reads one string per user: the user id itself names the file, and
 * stockwatchPrefName is the key.
 */
package com.brilalix.com.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

    /**
     * getDefaultPrefs opens the file with this name; the other constants are names and keys for
     * callers.
     */
    public static final String defaultPrefName = "default_pref";

    public static final String bocPrefName = "boc_pref";

    public static final String stockwatchPrefName = "stockwatch_pref";

    public static final String langKey = "preference_lang_key";

    public static final String userIdKey = "preference_user_id_key";

    public static final String mimeTypeKey = "mime_type.key";

    public static final String cacheFlagKey = "cache_flag.key";

    public static final String abkWebName = "ABK_Web";

    public static final String locationKey = "location.key";

    public static final String storagePermissionKey = "request_storage.key";
    public static final String chequePdfPathKey = "cheque_pdf_path.key";
    public static final String chequeTypeKey = "cheque_type.key";
    public static final String dashboardPrefName = "dashboard_pref";
    public static final String operateVersionNameKey = "operate_version_name.key";

    public static SharedPreferences getDefaultPrefs(Context context) {
        return context.getSharedPreferences(defaultPrefName, Context.MODE_PRIVATE);
    }

    /**
     * Each name, including a user id, maps to its own private preferences file.
     */
    public static SharedPreferences getPrefs(String prefName, Context context) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public static void saveStockWatch(String stockWatch, String userID, Context mContext) {
        SharedPreferences.Editor editor = getPrefs(userID, mContext).edit();
        editor.putString(stockwatchPrefName, stockWatch);
        // commit writes synchronously; its success flag is ignored.
        editor.commit();
    }

    public static String getStockWatch(String userID, Context mContext) {
        SharedPreferences sharedPreferences = getPrefs(userID, mContext);
        // Returns an empty string when nothing has been stored for this user.
        return sharedPreferences.getString(stockwatchPrefName, "");
    }

}
