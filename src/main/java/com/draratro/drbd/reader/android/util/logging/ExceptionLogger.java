/*
 * Implements the exception-logging interface by passing each tag, message and throwable unchanged
 * to LogAdapter's error method.
 */
package com.draratro.drbd.reader.android.util.logging;

import com.draratro.drbd.java.util.logging.IExceptionLogger;
import com.draratro.drbd.reader.android.util.LogAdapter;

public class ExceptionLogger implements IExceptionLogger {
	@Override
	public void error(String tag, String msg, Throwable e) {
		LogAdapter.error(tag, msg, e);
	}
}
