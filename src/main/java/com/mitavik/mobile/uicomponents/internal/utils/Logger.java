package com.mitavik.mobile.uicomponents.internal.utils;

import android.util.Log;

/**
 * Log of the capture components. Debug, info and warning lines are written only when the tag
 * "MitavikUIC" is loggable at DEBUG level (adb shell setprop log.tag.MitavikUIC DEBUG); errors and
 * public information are always written.
 */
public final class Logger {
    private static final String LOG_TAG = "MitavikUIC";

    private Logger() {
    }

    public static boolean isLogEnabled() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    public static void d(String tag, String message) {
        if (isLogEnabled()) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (isLogEnabled()) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (isLogEnabled()) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    /**
     * Information meant for the integrating developer, such as a wrong setting.
     */
    public static void publicInfo(String tag, String message) {
        Log.i(tag, message);
    }
}
