package app.resources;

import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Logs message followed by value under tag: verbose level, except logDebug, which logs at debug
 * level. LogAdapter's level switches decide whether anything is written.
 */
public abstract class DebugLogger
{
    /**
     * The tag comes last here, unlike LogAdapter's order.
     */
    public static void log(final String message, final Object value, final String tag) {
        // The message is concatenated before LogAdapter is called, so value's toString runs even
        // when verbose logging is off; null prints as "null".
        LogAdapter.verbose(tag, message + value);
    }

    public static void logConcat(final String message, final Object value, final String tag) {
        LogAdapter.verbose(tag, message + value);
    }

    public static void logValue(final String message, final Object value, final String tag) {
        LogAdapter.verbose(tag, message + value);
    }

    public static void verbose(final String message, final Object value, final String tag) {
        LogAdapter.verbose(tag, message + value);
    }

    public static void verboseWithValue(final String message, final Object value, final String tag) {
        LogAdapter.verbose(tag, message + value);
    }

    public static void logDebug(final String message, final Object value, final String tag) {
        LogAdapter.debug(tag, message + value);
    }
}
