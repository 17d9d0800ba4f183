/*
 * A checked exception that the save and alarm methods of ReaderWidget throw, carrying the
 * underlying preferences failure as its cause.
 */
package com.draratro.drbd.reader.widget.readerstore.widget;

public class ReaderWidgetException extends Exception {
    
    public ReaderWidgetException() {
        super();
    }

    public ReaderWidgetException(String s) {
        super(s);
    }

    public ReaderWidgetException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ReaderWidgetException(Throwable throwable) {
        super(throwable);
    }

}
