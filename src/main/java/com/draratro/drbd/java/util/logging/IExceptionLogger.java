package com.draratro.drbd.java.util.logging;

/**
 * Logs an error together with the throwable that caused it.
 */
public interface IExceptionLogger {
	void error(String tag, String msg, Throwable t);
}
