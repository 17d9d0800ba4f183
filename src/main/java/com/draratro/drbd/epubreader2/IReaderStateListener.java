package com.draratro.drbd.epubreader2;

/**
 * Told when the reader fails.
 */
public interface IReaderStateListener {
    /**
     * detail carries a further code beside errorCode and message.
     */
    void onError(int errorCode, String message, int detail);
}
