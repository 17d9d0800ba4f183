package app.resources;

import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Appends exception's text to s, then logs s under tag str together with ex.
 */
public abstract class ErrorLogUtil
{
    public static void appendAndLogError(
        final Exception exception,
        final StringBuilder s,
        final String str,
        final Exception ex) {
        s.append(exception.toString());
        LogAdapter.error(str, s.toString(), ex);
    }
}
