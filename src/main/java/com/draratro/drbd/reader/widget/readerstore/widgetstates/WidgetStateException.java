/*
 * Checked exception for state saves; WidgetStateContext uses the cause constructor to wrap a
 * ReaderWidgetException thrown while saving state.
 */
package com.draratro.drbd.reader.widget.readerstore.widgetstates;

public class WidgetStateException extends Exception {
    public WidgetStateException() {}

    public WidgetStateException(String message) {
        super(message);
    }

    public WidgetStateException(String message, Throwable cause) {
        super(message, cause);
    }

    public WidgetStateException(Throwable cause) {
        super(cause);
    }
}
