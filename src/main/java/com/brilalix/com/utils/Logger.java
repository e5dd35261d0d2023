/*
 * Gates every Android log call behind one static switch, so all logging in the process is on or
 * off together. The switch starts on; setEnvironment turns it off only for "prod" in any letter
 * case, setEnabled sets it directly, and whichever of the two was called last wins.
 */
package com.brilalix.com.utils;

import android.util.Log;

public class Logger {

    /**
     * Shared by all callers and read on each call, so a change takes effect from the next log line
     * on.
     */
    private static boolean enabled = true;
    private static final String PROD_ENV = "prod";

    public static void setEnvironment(String env){
        // equalsIgnoreCase returns false for null, so a null or unrecognised environment leaves
        // logging enabled, while "PROD" disables it.
        enabled = !PROD_ENV.equalsIgnoreCase(env);
    }

    public static void debug(String tag, String msg) {
        if (enabled){
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (enabled){
            Log.d(tag, msg, tr);
        }
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void info(String tag, String msg){
        if (enabled){
            Log.i(tag, msg);
        }
    }

    public static void info(String tag, String msg, Throwable tr){
        if (enabled){
            Log.i(tag, msg, tr);
        }
    }

    public static void verbose(String tag, String msg){
        if (enabled){
            Log.v(tag, msg);
        }
    }

    public static void verbose(String tag, String msg, Throwable tr){
        if (enabled){
            Log.v(tag, msg, tr);
        }
    }
    public static void warn(String tag, String msg){
        if (enabled){
            Log.w(tag, msg);
        }
    }
    public static void warn(String tag, String msg, Throwable tr){
        if (enabled){
            Log.w(tag, msg, tr);
        }
    }
    public static void error(String tag, String msg){
        if (enabled){
            Log.e(tag, msg);
        }
    }
    public static void error(String tag, String msg, Throwable tr){
        if (enabled){
            Log.e(tag, msg, tr);
        }
    }

}
