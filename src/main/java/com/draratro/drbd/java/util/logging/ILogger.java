package com.draratro.drbd.java.util.logging;

/**
 * Level-based logging that shared code writes through; the implementation decides where each
 * level goes.
 */
public interface ILogger extends IExceptionLogger {
	void info(String tag, String msg);

	void error(String tag, String msg);

	void debug(String tag, String msg);

	void warn(String tag, String msg);

	void verbose(String tag, String msg);
}
