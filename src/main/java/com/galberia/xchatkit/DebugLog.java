package com.galberia.xchatkit;

import android.util.Log;

/**
 * Debug output of the call kit.
 */
public class DebugLog {
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
