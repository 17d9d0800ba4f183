package app.resources;

import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Appends text to builder, mutating the caller's builder, and logs the result under tag. The
 * (value, tag, builder) forms append value to the builder and log it the same way.
 */
public abstract class LogUtil2
{
    public static void appendAndLog(
        final StringBuilder builder,
        final String text,
        final String tag) {
        builder.append(text);
        LogAdapter.verbose(tag, builder.toString());
    }

    public static void log(
        final StringBuilder builder,
        final String text,
        final String tag) {
        appendAndLog(builder, text, tag);
    }

    public static void appendAndLog(
        final int value,
        final String tag,
        final StringBuilder builder) {
        builder.append(value);
        LogAdapter.verbose(tag, builder.toString());
    }

    public static void appendAndLog(
        final Object value,
        final String tag,
        final StringBuilder builder) {
        builder.append(value);
        LogAdapter.verbose(tag, builder.toString());
    }

    public static void log(
        final int value,
        final String tag,
        final StringBuilder builder) {
        appendAndLog(value, tag, builder);
    }

    public static void logAppended(
        final Object value,
        final String tag,
        final StringBuilder builder) {
        appendAndLog(value, tag, builder);
    }

    public static void logWithValue(
        final Object value,
        final String tag,
        final StringBuilder builder) {
        appendAndLog(value, tag, builder);
    }
}
