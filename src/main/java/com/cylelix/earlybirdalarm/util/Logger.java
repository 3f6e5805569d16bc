/*
 * Thin wrappers around android.util.Log under the fixed tag "Logger". Every method does nothing
 * unless the mutable static DEBUG flag, false by default, has been set to true. Throwables are
 * logged as their full stack trace.
 */
package com.cylelix.earlybirdalarm.util;

import android.util.Log;

public class Logger {
	public static boolean DEBUG = false;
	public static final String TAG = "Logger";

	public static void i(Object arg) {
		if (DEBUG) {
			Log.i(TAG, String.valueOf(arg));
		}
	}

	public static void i(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void d(Object arg) {
		if (DEBUG) {
			Log.d(TAG, String.valueOf(arg));
		}
	}

	public static void w(String msg) {
		if (DEBUG) {
			Log.w(TAG, msg);
		}
	}

	public static void w(Object arg) {
		if (DEBUG) {
			Log.w(TAG, String.valueOf(arg));
		}
	}

	public static void e(String msg) {
		if (DEBUG) {
			Log.e(TAG, msg);
		}
	}

	public static void e(Throwable t) {
		if (DEBUG) {
			Log.e(TAG, Log.getStackTraceString(t));
		}
	}
}
