package com.draratro.drbd.reader.java.drm;

/**
 * Handler for activateDevice that supplies the user's credentials.
 *
 */
public interface IReaderActivateDeviceHandler {

    /**
     *
     * @param error ReaderDRMError.
     * @param drmError drm specific error code.
     */
    void onActivateDeviceComplete(ReaderDRMError error, int drmError);

    /**
     *
     * @return username from application
     */
    String getUsername();

    /**
     *
     * @return password from application
     */
    String getPassword();

}
