/*
 * Checked exception that BannerPreferences setters throw when commit() reports failure. The
 * constructors pass message and cause on to Exception.
 */
package com.draratro.drbd.reader.widget.readerstore.persistence;

public class BannerPreferencesException extends Exception {

    public BannerPreferencesException() {
        // default constructor
    }

    public BannerPreferencesException(String message) {
        super(message);
    }

    public BannerPreferencesException(String message, Throwable cause) {
        super(message, cause);
    }

    public BannerPreferencesException(Throwable cause) {
        super(cause);
    }
}
