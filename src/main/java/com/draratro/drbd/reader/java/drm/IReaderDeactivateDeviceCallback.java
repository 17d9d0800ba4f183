package com.draratro.drbd.reader.java.drm;

/**
 * Callback for deactivateDevice.
 */
public interface IReaderDeactivateDeviceCallback {

    /**
     *
     * @param error ReaderDRMError.
     * @param drmError drm specific error code.
     */
    void onDeactivateDeviceComplete(ReaderDRMError error, int drmError);

}
