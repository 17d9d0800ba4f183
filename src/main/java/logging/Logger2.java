package logging;

import android.util.Log;

/**
 * Trace logging of the reading engine. Each call writes one line to android.util.Log under the tag
 * "EpubReader", at the level the method stands for, when that level is loggable for the tag
 * (android.util.Log.isLoggable; e.g. "setprop log.tag.EpubReader DEBUG" turns on debug and above).
 * The line names the calling class, method and line number, an optional marker (enter, exit, ...)
 * and the arguments joined by ", ".
 */
public final class Logger2 {
	public static final String TAG = "EpubReader";

	private Logger2() {
	}

	/** Writes one line for the method that called the public logging method (depth frames up). */
	static void out(int level, int depth, String marker, Object[] args) {
		// Checked before anything else, so a level that is off skips the stack capture.
		if (!Log.isLoggable(TAG, level)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		// Frame 0 is out, 1 the public logging method, 2 its caller; every caller of out here
		// passes depth 2.
		StackTraceElement[] trace = new Throwable().getStackTrace();
		// A shortened or empty stack trace leaves the caller part out instead of failing.
		if (depth < trace.length) {
			StackTraceElement caller = trace[depth];
			String cls = caller.getClassName();
			// Simple class name: "a.b.Reader$Inner" becomes "Reader$Inner"; a name with no dot
			// gives lastIndexOf -1 and stays whole.
			sb.append(cls.substring(cls.lastIndexOf('.') + 1)).append('.').append(caller.getMethodName())
					.append('(').append(caller.getLineNumber()).append(')');
		}
		if (marker != null) {
			sb.append(' ').append(marker);
		}
		// A null array, as the marker-only methods pass, and an empty one add no colon.
		if (args != null && args.length > 0) {
			sb.append(':');
			for (int i = 0; i < args.length; i++) {
				// Example: args (3, "x") give ": 3, x"; a null element prints as "null".
				sb.append(i == 0 ? " " : ", ").append(args[i]);
			}
		}
		Log.println(level, TAG, sb.toString());
	}

	public static void log(Object... args) {
		out(Log.DEBUG, 2, null, args);
	}

	public static void debug(Object... args) {
		out(Log.DEBUG, 2, null, args);
	}

	public static void d(Object... args) {
		out(Log.DEBUG, 2, null, args);
	}

	public static void logd(Object... args) {
		out(Log.DEBUG, 2, null, args);
	}

	public static void logD(Object... args) {
		out(Log.DEBUG, 2, null, args);
	}

	public static void logArgs(Object... args) {
		out(Log.DEBUG, 2, null, args);
	}

	public static void logText(Object... args) {
		out(Log.DEBUG, 2, null, args);
	}

	public static void b(Object... args) {
		out(Log.DEBUG, 2, null, args);
	}

	public static void write(Object... args) {
		out(Log.DEBUG, 2, null, args);
	}

	public static void InstantLog(Object... args) {
		out(Log.DEBUG, 2, null, args);
	}

	public static void v(Object... args) {
		out(Log.VERBOSE, 2, null, args);
	}

	public static void trace(Object... args) {
		out(Log.VERBOSE, 2, null, args);
	}

	public static void info(Object... args) {
		out(Log.INFO, 2, null, args);
	}

	public static void warn(Object... args) {
		out(Log.WARN, 2, null, args);
	}

	public static void error(Object... args) {
		out(Log.ERROR, 2, null, args);
	}

	public static void enter(Object... args) {
		out(Log.VERBOSE, 2, "enter", args);
	}

	public static void exit(Object... args) {
		out(Log.VERBOSE, 2, "exit", args);
	}

	public static void end() {
		out(Log.VERBOSE, 2, "end", null);
	}

	public static void failed() {
		out(Log.WARN, 2, "failed", null);
	}

	public static void interrupted() {
		out(Log.WARN, 2, "interrupted", null);
	}

	public static void flush() {
		out(Log.VERBOSE, 2, "flush", null);
	}
}
