/*
 * Helpers for reading the app's debuggable flag and turning stack traces into log text.
 * stack2string formats either the given exception or, when it is null, the current thread's
 * frames, one per line, with "------" lines before and after; logStack sends that text to
 * Logger.e. Any exception raised while formatting yields "bad stack2string".
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utility {

    public static boolean isDebuggable(Context context) {
        // True when the FLAG_DEBUGGABLE bit is set in the application's flags.
        return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public static void logStack(String tag, Exception e) {
        Logger.e(tag, (e == null ? "" : e.toString()) + " \n" + stack2string(e));
    }

    public static String stack2string(final Exception e) {
        try {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            // With no exception there is nothing to print, so each frame of the calling thread is
            // written as method, file and line.
            if (e == null) {
                final StringBuilder currentStackTrace = new StringBuilder(256);
                for (final StackTraceElement st : Thread.currentThread().getStackTrace()) {
                    currentStackTrace.append("   in ").append(st.getMethodName()).append(" at ").append(st.getFileName()).append(':').append(st.getLineNumber()).append('\n');
                }
                return "------\n" + currentStackTrace.toString() + "------\n";
            } else {
                e.printStackTrace(pw);
                return "------\n" + sw.toString() + "------\n";
            }
        } catch (final Exception e2) {
            return "bad stack2string";
        }
    }
}
