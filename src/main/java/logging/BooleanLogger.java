package logging;

import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Logs message followed by a flag ("true"/"false") under tag at verbose level, when LogAdapter's
 * verbose switch is on.
 */
public final class BooleanLogger {
	private BooleanLogger() {
	}

	/**
	 * The flag is appended directly after message as "true" or "false", with no separator, so any
	 * space or colon belongs in message.
	 */
	public static void log(String message, String tag, boolean flag) {
		LogAdapter.verbose(tag, message + flag);
	}

	public static void logBoolean(String message, String tag, boolean flag) {
		LogAdapter.verbose(tag, message + flag);
	}

	public static void logValue(String message, String tag, boolean flag) {
		LogAdapter.verbose(tag, message + flag);
	}

	public static void logWithFlag(String message, String tag, boolean flag) {
		LogAdapter.verbose(tag, message + flag);
	}
}
