/*
 * Deactivates the device through the DRM component and reports the resulting error and code to the
 * task's DeactivateDeviceHandler; the work runs synchronously in the constructor on the caller's
 * thread.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.drm.DeactivateDeviceHandler;
import com.draratro.drbd.reader.drm.ReaderDRMFactory;
import com.draratro.drbd.reader.java.drm.IReaderDRM;
import com.draratro.drbd.reader.java.drm.ReaderDRMError;
import com.draratro.drbd.reader.java.drm.ReaderDRMException;

/**
 * Common code for device deactivation
 *
 */
public class HandleDeviceDeactivation {
    private static final String logTag = HandleDeviceDeactivation.class.getSimpleName();

    public HandleDeviceDeactivation(ExternalTask externalTask) {
        DeactivateDeviceHandler cb = null;
        try {
            // With a null object the deactivation still runs; the callback call then throws, and
            // the outer catch only logs it because cb is null.
            cb = (DeactivateDeviceHandler)externalTask.getObj();
            IReaderDRM drmRef = ReaderDRMFactory.createInstance();

            //
            // default return status: success
            ReaderDRMError status = ReaderDRMError.Success;
            int event = 0;

            try {
                //
                // drm api deactivateDevice
                drmRef.deactivateDevice();
            } catch (ReaderDRMException e) {
                // A DRM failure swaps the Success and 0 defaults for the exception's error and
                // code.
                status = e.getError();
                event = e.getErrorCode();
            }

            //
            // After completion, return cb to caller. No more work
            cb.onDeactivateDeviceComplete(status, event);
        } catch (Exception e) {
            LogAdapter.error(logTag, "Exception: " + e.toString(), e);
            // This also catches exceptions thrown by the callback, which is then called again with
            // ReaderDRMError.Exception and 0.
            if (cb != null)
                cb.onDeactivateDeviceComplete(ReaderDRMError.Exception, 0);
        }
    }

}
