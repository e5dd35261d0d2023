package com.qualevik.sdk.authenticator.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small private preference store for the authenticators: attempt counters, the fingerprint
 * authentication key alias and version, and the fingerprint mode flag.
 */
public class PasscodePrefs {

    private static final String PREFS_NAME = "com.qualevik.sdk.authenticator.prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Returns null when nothing is stored under the key. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /** Returns 0 when nothing is stored under the key. */
    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
