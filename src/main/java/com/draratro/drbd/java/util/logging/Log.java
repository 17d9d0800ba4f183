package com.draratro.drbd.java.util.logging;

/**
 * Static logging front for code that has no logger of its own: each call goes to the ILogger given
 * to initialize, at the matching level. With no logger (initialize(null)) nothing is written.
 */
public class Log {
	private static volatile ILogger logger;

	public static void initialize(ILogger newLogger) {
		logger = newLogger;
	}

	public static void v(String tag, String msg) {
		ILogger l = logger;
		if (l != null) {
			l.verbose(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		ILogger l = logger;
		if (l != null) {
			l.debug(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		ILogger l = logger;
		if (l != null) {
			l.info(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		ILogger l = logger;
		if (l != null) {
			l.warn(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		ILogger l = logger;
		if (l != null) {
			l.error(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable t) {
		ILogger l = logger;
		if (l != null) {
			l.error(tag, msg, t);
		}
	}
}
