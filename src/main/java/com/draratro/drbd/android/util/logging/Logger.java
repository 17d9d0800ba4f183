/*
 * Forwards messages to the Android log at each level, prefixing every tag with a fixed string that
 * defaults to empty; the inherited error overload taking a Throwable uses the tag without this
 * prefix.
 */
package com.draratro.drbd.android.util.logging;

import android.util.Log;

import com.draratro.drbd.java.util.logging.ILogger;

public class Logger extends ExceptionLogger implements ILogger {
	public final String prefix; 
	
	public Logger(){
		this.prefix = "";
	}
	
	public Logger(String prefix) {
		this.prefix = prefix;
	}
	
	@Override
	public void info(String tag, String msg) {
		Log.i(prefix + tag, msg);
	}

	@Override
	public void error(String tag, String msg) {
		Log.e(prefix + tag, msg);
	}

	@Override
	public void debug(String tag, String msg) {
		Log.d(prefix + tag, msg);
	}

	@Override
	public void warn(String tag, String msg) {
		Log.w(prefix + tag, msg);
	}

	@Override
	public void verbose(String tag, String msg) {
		Log.v(prefix + tag, msg);
	}

}
