/*
 * Thin wrappers over android.util.Log that write error, info and debug messages under one shared
 * tag.
 */
package com.taltarix.wenjin.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

	private static final String TAG = "wenjin";

	public static void e(Throwable e) {
		Log.e(TAG, "", e);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
