/*
 * Builds log tags with the prefix "cw_" under a 23-character limit and wraps android.util.Log with
 * one method per level. Each level is gated by a false compile-time constant, so as written no
 * method writes anything.
 */
package com.dalsabex.libproject.support;

import android.util.Log;

/**
 * 日志标签，用于 Android 系统内置日志 API（android.util.Log）。
 * 本类负责为单个 Java 类文件提供标识符，在打印的大量有同一用途的日志信息中加以辨别。
 */
public class LogTag {
	
	private LogTag() {
		// 阻止在类外实例化
	}

	/**
	 * 返回本类名称的日志标签。
	 */
	public static String tagFor(Class clazz) {
		return tagFor(clazz.getSimpleName());
	}
	
	/**
	 * 返回本类名称的日志标签。
	 */
	public static String tagFor(String className) {
		// 20 characters fit after the prefix. For example, a 24-character name keeps its first 19
		// characters, giving a 22-character tag, while a 20-character name is kept whole, giving
		// 23.
		if (className.length() > maxTagLength - prefixLength) {
			className = PREFIX + className.substring(0, maxTagLength - prefixLength - 1); // 超出字数，裁除
		} else {
			className = PREFIX + className; // 已加入前缀文字
		}
		return className;
	}
	
	private static final boolean logVerboseEnabled = false;
	private static final boolean logDebugEnabled = false;		// 开启调试日志
	private static final boolean logInfoEnabled = false;		// 开启信息日志
	private static final boolean logWarnEnabled = false;		// 开启警告日志
	private static final boolean logErrorEnabled = false;		// 开启错误日志
	
	private static final String PREFIX = "cw_";
 	private static final int prefixLength = PREFIX.length();
	
	private static final int maxTagLength = 23;

	/** 打印一条冗余日志信息。*/
	public static void logVerbose(String tag, String text) {
		if (logVerboseEnabled) {
			// The tag passes through tagFor here, so callers give a plain class name, and an
			// already prefixed tag gets "cw_" twice.
			Log.v(tagFor(tag), text);
		}
	}

	/** 打印一条调试日志信息。*/
	public static void logDebug(String tag, String text) {
		if (logDebugEnabled) {
			Log.d(tagFor(tag), text);
		}
	}

	/** 打印一条信息日志。*/
	public static void logInfo(String tag, String text) {
		if (logInfoEnabled) {
			Log.i(tagFor(tag), text);
		}
	}

	/** 打印一条警告日志信息。*/
	public static void logWarn(String tag, String text) {
		if (logWarnEnabled) {
			Log.w(tagFor(tag), text);
		}
	}

	/** 打印一条错误日志信息。*/
	public static void logError(String tag, String text) {
		if (logErrorEnabled) {
			Log.e(tagFor(tag), text);
		}
	}
}
