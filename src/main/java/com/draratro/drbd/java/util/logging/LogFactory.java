package com.draratro.drbd.java.util.logging;

/**
 * Hands out the loggers the application registered with initialize. Until then, or after
 * initialize(null, null), both create methods return null and callers log nothing.
 */
public class LogFactory {
	private static final LogFactory INSTANCE = new LogFactory();

	private ILogger logger;
	private IExceptionLogger exceptionLogger;

	public static synchronized void initialize(ILogger logger, IExceptionLogger exceptionLogger) {
		INSTANCE.logger = logger;
		INSTANCE.exceptionLogger = exceptionLogger;
	}

	public static LogFactory instance() {
		return INSTANCE;
	}

	public synchronized ILogger createLogger() {
		return logger;
	}

	public synchronized IExceptionLogger createExceptionLogger() {
		return exceptionLogger;
	}
}
