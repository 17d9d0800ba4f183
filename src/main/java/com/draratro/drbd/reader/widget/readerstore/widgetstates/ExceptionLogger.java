/*
 * Appends the first exception's text to the caller's builder, which is left changed, then logs
 * that text under the tag with the second exception attached.
 */
package com.draratro.drbd.reader.widget.readerstore.widgetstates;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidgetException;

public abstract class ExceptionLogger {
    public static void logException(ReaderWidgetException e, StringBuilder sb, String tag, ReaderWidgetException e2) {
        sb.append(e.toString());
        Log.e(tag, sb.toString(), e2);
    }
}
