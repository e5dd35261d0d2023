/*
 * Thin wrappers over android.util.Log; String.valueOf makes a null message print as the text null.
 */
package com.alrodor.sdklibrary.util;

import android.util.Log;

/**
 * Log output of the SDK.
 */
public class DebugLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
