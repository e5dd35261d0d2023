/*
 * Wraps android.util.Log so that every call writes only while a static flag is on. The flag starts
 * false, so nothing is logged until setEnabled(true). Each level has a plain form and a form with
 * a Throwable.
 */
package com.dalsabex.libproject.livelib.util;

import android.util.Log;

public class Logger {
	
	/**
	 * Shared by the whole process, so one setEnabled call switches logging for every caller.
	 */
	private static boolean enabled = false;	// 作为系统发行版控制开关

	public static void setEnabled(boolean isEnabled) {
		enabled = isEnabled; 
	}
	
	private static final String TAG = "";

	/**
	 * The caller still builds the arguments when logging is off, and only the Log call is skipped.
	 */
	public static void debug(String tag, String text) {
		if (enabled) {
			Log.d(tag, text);
		}
	}
	
	public static void debug(String tag, String text, Throwable throwable) {
		if (enabled) {
			Log.d(tag, text, throwable);
		}
	}
	
	public static void info(String tag, String text) {
		if (enabled) {
			Log.i(tag, text);
		}
	}
	
	public static void info(String tag, String text, Throwable throwable) {
		if (enabled) {
			Log.i(tag, text, throwable);
		}
	}
	
	public static void verbose(String tag, String text) {
		if (enabled) {
			Log.v(tag, text);
		}
	}
	
	public static void verbose(String tag, String text, Throwable throwable) {
		if (enabled) {
			Log.v(tag, text, throwable);
		}
	}
	
	public static void warning(String tag, String text) {
		if (enabled) {
			Log.w(tag, text);
		}
	}
	
	public static void warning(String tag, String text, Throwable throwable) {
		if (enabled) {
			Log.w(tag, text, throwable);
		}
	}
	
	public static void error(String tag, String text) {
		if (enabled) {
			Log.e(tag, text);
		}
	}

	public static void error(String tag, String text, Throwable throwable) {
		if (enabled) {
			Log.e(tag, text, throwable);
		}
	}
}
