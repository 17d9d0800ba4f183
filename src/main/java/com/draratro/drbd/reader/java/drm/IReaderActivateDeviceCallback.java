package com.draratro.drbd.reader.java.drm;

/**
 * Callback for activateDevice.
 */
public interface IReaderActivateDeviceCallback {

    /**
     *
     * @param error ReaderDRMError.
     * @param drmError drm specific error code.
     */
    void onActivateDeviceComplete(ReaderDRMError error, int drmError);

}
