package com.draratro.drbd.reader.java.webapi;

/**
 * Constants specific to Reader.
 */
public class ReaderStoreConstants {

    /**
     * Empty placeholder for Reader specific key names.
     */
    public class Keys {
    }

}
