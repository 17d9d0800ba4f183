package com.draratro.drbd.reader.java.webapi;

/**
 * It contains common information between all the app stores.
 */
public interface IReaderStoreInfo {

    /**
     *
     * @return if the store is for Japan or not.
     */
    boolean isJapan();

    /**
     *
     * @return The name of the app store.
     */
    String name();

}
