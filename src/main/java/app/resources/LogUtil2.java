package app.resources;

import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Appends str to s, mutating the caller's builder, and logs the result under tag str2.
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
}
