package app.resources;

import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Appends str to s, mutating the caller's builder, and logs the result under tag str2. The
 * (value, tag, builder) forms append value to the builder and log it the same way.
 */
public abstract class LogUtil2
{
    public static void appendAndLog(
        final StringBuilder s,
        final String str,
        final String str2) {
        s.append(str);
        LogAdapter.verbose(str2, s.toString());
    }

    public static void log(
        final StringBuilder s,
        final String str,
        final String str2) {
        appendAndLog(s, str, str2);
    }

    public static void appendAndLog(
        final int value,
        final String tag,
        final StringBuilder s) {
        s.append(value);
        LogAdapter.verbose(tag, s.toString());
    }

    public static void appendAndLog(
        final Object value,
        final String tag,
        final StringBuilder s) {
        s.append(value);
        LogAdapter.verbose(tag, s.toString());
    }

    public static void log(
        final int value,
        final String tag,
        final StringBuilder s) {
        appendAndLog(value, tag, s);
    }

    public static void logAppended(
        final Object value,
        final String tag,
        final StringBuilder s) {
        appendAndLog(value, tag, s);
    }

    public static void logWithValue(
        final Object value,
        final String tag,
        final StringBuilder s) {
        appendAndLog(value, tag, s);
    }
}
