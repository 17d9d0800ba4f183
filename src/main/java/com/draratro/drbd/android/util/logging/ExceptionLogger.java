/*
 * Sends error messages with their throwable's stack trace to the Android log at error level.
 */
package com.draratro.drbd.android.util.logging;

import android.util.Log;

import com.draratro.drbd.java.util.logging.IExceptionLogger;

public class ExceptionLogger implements IExceptionLogger{
	
	public void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
