/*
 * Checked exception that the banner network and parser code throws, usually wrapping the SSL,
 * HTTP, XML or I/O failure as its cause.
 */
package com.draratro.drbd.reader.widget.readerstore.network;

public class BannerException extends Exception {

    public BannerException() {
        super();
    }

    public BannerException(String message) {
        super(message);
    }

    public BannerException(String message, Throwable cause) {
        super(message, cause);
    }

    public BannerException(Throwable cause) {
        super(cause);
    }
}
