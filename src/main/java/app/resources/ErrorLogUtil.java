/*
 * Static helpers that append an exception's text to a caller's builder and log the result at error
 * level; the several names are aliases for just two behaviors, with or without a throwable passed
 * to the logger.
 */
package app.resources;

import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Appends exception's text to s, then logs s at error level under tag str (together with ex when
 * one is given).
 */
public abstract class ErrorLogUtil
{
    public static void appendAndLogError(
        final Exception exception,
        final StringBuilder s,
        final String str,
        final Exception ex) {
        // exception supplies only the appended text, while ex is the throwable handed to the
        // logger, and the two may differ; the caller's builder is changed in place.
        s.append(exception.toString());
        LogAdapter.error(str, s.toString(), ex);
    }

    public static void logError(
        final Exception exception,
        final StringBuilder s,
        final String str,
        final Exception ex) {
        // Forwards unchanged to appendAndLogError, as logException and the four-argument log do.
        appendAndLogError(exception, s, str, ex);
    }

    public static void logException(
        final Exception exception,
        final StringBuilder s,
        final String str,
        final Exception ex) {
        appendAndLogError(exception, s, str, ex);
    }

    public static void log(
        final Exception exception,
        final StringBuilder s,
        final String str,
        final Exception ex) {
        appendAndLogError(exception, s, str, ex);
    }

    public static void log(
        final Exception exception,
        final StringBuilder s,
        final String str) {
        s.append(exception.toString());
        // This form passes no throwable to the logger, so only the built message is logged.
        LogAdapter.error(str, s.toString());
    }

    public static void logError(
        final Exception exception,
        final StringBuilder s,
        final String str) {
        log(exception, s, str);
    }

    public static void logException(
        final Exception exception,
        final StringBuilder s,
        final String str) {
        log(exception, s, str);
    }
}
