package com.draratro.drbd.java.net.http;

/**
 * A request could not be sent or its response could not be read.
 */
public class HTTPConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public HTTPConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
