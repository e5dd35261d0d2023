/*
 * Static helpers over android.util.Log that tag each line FidoSdk; String.valueOf turns a null
 * message into the text "null". getStackTrace renders a throwable as one string so a trace can go
 * through error().
 */
package com.qualevik.fido.client.sdk.logging;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log helpers of the SDK, all written under one tag.
 */
public class SdkLogger {
    public static final String TAG = "FidoSdk";

    /**
     * Protected, so outside code cannot create instances, though subclasses can.
     */
    protected SdkLogger() {
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static String getStackTrace(Throwable t) {
        if (t == null) {
            // A null throwable yields an empty string rather than an exception.
            return "";
        }
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
