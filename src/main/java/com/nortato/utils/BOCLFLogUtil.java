/*
 * Wraps android.util.Log behind one static switch, so each level method writes only while canLog
 * is true.
 */
package com.nortato.utils;

import android.util.Log;

/** Log output of the launch flow; silent until setCanLog(true). */
public class BOCLFLogUtil {
    /**
     * One flag for the whole process, read by every level method on each call, so a change applies
     * to the very next call.
     */
    private static boolean canLog = false;

    public static void setCanLog(boolean isCanLog) {
        canLog = isCanLog;
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" instead of passing null to Log.
        if (canLog) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (canLog) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (canLog) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (canLog) Log.e(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        if (canLog) Log.v(tag, String.valueOf(msg));
    }
}
