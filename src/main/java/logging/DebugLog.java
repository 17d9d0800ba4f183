package logging;

import android.util.Log;

import java.util.Locale;

/**
 * Debug lines: the static log calls go through Logger2; tag(name) gives a logger that formats its
 * message (String.format) and writes it under that tag when debug is loggable for it.
 */
public final class DebugLog {
	private final String tag;

	private DebugLog(String tag) {
		this.tag = tag;
	}

	public static DebugLog tag(String tag) {
		return new DebugLog(tag);
	}

	/**
	 * Depth 2 makes the logged caller the method that called log, not log itself.
	 */
	public static void log(Object... args) {
		Logger2.out(Log.DEBUG, 2, null, args);
	}

	public void debug(String format, Object... args) {
		// Checked first, so a tag that is off costs no String.format.
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, String.format(Locale.US, format, args));
		}
	}
}
