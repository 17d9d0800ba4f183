package logging;

import android.util.Log;

/**
 * The engine's shared log object: static calls and the LOGGER/instance object write through
 * Logger2 under the same tag and level rules; the error reports go out at error level.
 */
public final class LogHolder {
	public static final LogHolder instance = new LogHolder();
	/**
	 * Both names refer to the one instance created here.
	 */
	public static final LogHolder LOGGER = instance;

	private LogHolder() {
	}

	public void debug(Object... args) {
		// Depth 2 skips out and this method, so the line names the method that called debug.
		Logger2.out(Log.DEBUG, 2, null, args);
	}

	public static void log(Object... args) {
		Logger2.out(Log.DEBUG, 2, null, args);
	}

	public static void logEntry(String what) {
		// Wrapped so what is logged as the single argument after the enter marker.
		Logger2.out(Log.VERBOSE, 2, "enter", new Object[] {what});
	}

	public static void logExit() {
		// A null array means the line carries only the caller and the marker.
		Logger2.out(Log.VERBOSE, 2, "exit", null);
	}

	public static void error() {
		Logger2.out(Log.ERROR, 2, "error", null);
	}

	public static void logError() {
		Logger2.out(Log.ERROR, 2, "error", null);
	}

	public static void reportError() {
		Logger2.out(Log.ERROR, 2, "error", null);
	}

	public static void reportFormatError() {
		Logger2.out(Log.ERROR, 2, "format error", null);
	}

	public static void logException() {
		Logger2.out(Log.ERROR, 2, "exception", null);
	}
}
