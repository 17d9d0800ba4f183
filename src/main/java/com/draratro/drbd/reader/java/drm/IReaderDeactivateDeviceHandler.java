package com.draratro.drbd.reader.java.drm;

/**
 * Handler for deactivateDevice.
 */
public interface IReaderDeactivateDeviceHandler {

    /**
     *
     * @param error ReaderDRMError.
     * @param drmError drm specific error code.
     */
    void onDeactivateDeviceComplete(ReaderDRMError error, int drmError);

}
