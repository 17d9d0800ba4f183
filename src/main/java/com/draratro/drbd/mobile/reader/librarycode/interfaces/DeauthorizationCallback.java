/*
 * Callback that reports one outcome as a success flag through onResult.
 */
package com.draratro.drbd.mobile.reader.librarycode.interfaces;

public interface DeauthorizationCallback {
    void onResult(boolean isSuccess);
}
