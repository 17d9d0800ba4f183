/*
 * Passes messages to android.util.Log only while loggingEnabled is set, and puts the calling
 * thread's id in brackets in front of each one. loggingEnabled starts false, so nothing is logged
 * until setLoggingEnabled(true) is called.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.utils;

import android.util.Log;

public class Logger {

	public static boolean loggingEnabled;

	public static void setLoggingEnabled(boolean enabled) {
		Logger.loggingEnabled = enabled;
	}

	public static void e(String where, String message) {
		if (loggingEnabled) {
			// The message follows the closing bracket with no space, for example "[rvTID:
			// 12]text".
			Log.e(where, "[rvTID: " + Thread.currentThread().getId() + "]" + message);
		}
	}

	public static void w(String where, String message) {
		if (loggingEnabled) {
			Log.w(where, "[rvTID: " + Thread.currentThread().getId() + "]" + message);
		}
	}

	public static void i(String where, String message) {
		if (loggingEnabled) {
			Log.i(where,"[rvTID: " +  Thread.currentThread().getId() + "]" + message);
		}
	}

	public static void d(String where, String message) {
		if (loggingEnabled) {
			Log.d( where,"[rvTID: " +  Thread.currentThread().getId() + "]" + message);
		}
	}

	public static void v(String where, String message) {
		if (loggingEnabled) {
			Log.v(where,"[rvTID: " +  Thread.currentThread().getId() + "]" + message);
		}
	}

}
