package com.belbeza.lucid.mobile.core.utils;

import android.util.Log;

/**
 * Static logging calls that pass straight through to android.util.Log. Needs no Context, so it
 * can be used from any thread and before the application has finished starting.
 */
public class L {

	/**
	 * Tag and message go to android.util.Log unchanged; there is no level filtering here.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Log.e with a Throwable also logs its stack trace.
	 */
	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

}
