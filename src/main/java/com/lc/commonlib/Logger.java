/*
 * Lazily created singleton that forwards messages to android.util.Log. Each message is tagged with
 * the simple name of the given class, or "Logger" when the class is null. Messages pass through
 * String.valueOf, so a null message prints as "null" instead of failing.
 */
package com.lc.commonlib;

import android.util.Log;

/*************************************************
 * Description: 日志类
 **************************************************/
public class Logger {
    private static volatile Logger instance;

    private Logger() {
    }

    public static Logger getInstance() {
        // Double-checked locking: the field is volatile, so a thread that sees a non-null instance
        // also sees it fully constructed, and the lock is taken only on first use.
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    private static String tag(Class<?> clazz) {
        return clazz == null ? "Logger" : clazz.getSimpleName();
    }

    public void debug(Class<?> clazz, String msg) {
        Log.d(tag(clazz), String.valueOf(msg));
    }

    public void info(Class<?> clazz, String msg) {
        Log.i(tag(clazz), String.valueOf(msg));
    }

    public void error(Class<?> clazz, String msg) {
        Log.e(tag(clazz), String.valueOf(msg));
    }

    public void error(Class<?> clazz, String msg, Throwable tr) {
        Log.e(tag(clazz), String.valueOf(msg), tr);
    }
}
