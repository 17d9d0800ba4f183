/*
 * Extends ExceptionLogger with debug, info, verbose, warn and two-argument error methods, each
 * passing tag and message straight to the LogAdapter method of the same level. The three-argument
 * error that also takes a throwable is inherited.
 */
package com.draratro.drbd.reader.android.util.logging;

import com.draratro.drbd.java.util.logging.ILogger;
import com.draratro.drbd.reader.android.util.LogAdapter;

public class Logger extends ExceptionLogger implements ILogger {
	@Override
	public void debug(String tag, String msg) {
		LogAdapter.debug(tag, msg);
	}

	@Override
	public void error(String tag, String msg) {
		LogAdapter.error(tag, msg);
	}

	@Override
	public void info(String tag, String msg) {
		LogAdapter.info(tag, msg);
	}

	@Override
	public void verbose(String tag, String msg) {
		LogAdapter.verbose(tag, msg);
	}

	@Override
	public void warn(String tag, String msg) {
		LogAdapter.warn(tag, msg);
	}
}
