package com.draratro.drbd.epubreader2;

/**
 * Raised when the application the reader runs in does not implement IReaderApplication.
 */
public class MissingApplicationException extends RuntimeException {
    public MissingApplicationException() {
        // Unchecked, so callers need not declare it.
        super("the application does not implement IReaderApplication");
    }
}
