package com.draratro.drbd.java.serialize;

/**
 * A document could not be read into its serializers.
 */
public class SerializeException extends Exception {

    private static final long serialVersionUID = 1L;

    public SerializeException(String message, Throwable cause) {
        super(message, cause);
    }
}
