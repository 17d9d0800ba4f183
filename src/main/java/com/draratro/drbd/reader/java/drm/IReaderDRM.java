package com.draratro.drbd.reader.java.drm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interface IReaderDRM represents methods required to managed DRM by app.
 */
public interface IReaderDRM {
    /**
     * Activate a device for protected contents.
     * @param parameters parameters.
     * @throws ReaderDRMException if the activation fails.
     */
    void activateDevice(HashMap<String, String> parameters)
            throws ReaderDRMException;

    /**
     * Deactivate a device for protected contents.
     * @throws ReaderDRMException if the deactivation fails.
     */
    void deactivateDevice() throws ReaderDRMException;

    /**
     * Returns a list of user accounts that
     * are used by this device to manage DRM.
     * @return List of user ids.
     */
    ArrayList<String> getActivatedUserIDs();

}
