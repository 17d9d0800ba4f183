/*
 * Activates the device with the DRM component, using the credentials held by the task's handler,
 * and reports the outcome through that handler's onActivateDeviceComplete. All work runs
 * synchronously inside the constructor on the calling thread.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.drm.ActivateDeviceHandler;
import com.draratro.drbd.reader.drm.ReaderDRMFactory;
import com.draratro.drbd.reader.java.drm.IReaderDRM;
import com.draratro.drbd.reader.java.drm.ReaderDRMError;
import com.draratro.drbd.reader.java.drm.ReaderDRMException;

import java.util.HashMap;

/**
 * Common code for device activation
 *
 */
public class HandleDeviceActivation {
    private static final String logTag = HandleDeviceActivation.class.getSimpleName();

    public HandleDeviceActivation(ExternalTask externalTask) {
        ActivateDeviceHandler cb = null;
        try {
            // If getObj returns null, the getUsername call below throws and the outer catch finds
            // cb null, so no callback is made; an object of another type fails this cast the same
            // way.
            cb = (ActivateDeviceHandler) externalTask.getObj();
            IReaderDRM drmRef = ReaderDRMFactory.createInstance();

            //
            // default return status: success
            ReaderDRMError status = ReaderDRMError.Success;
            int event = 0;

            HashMap<String, String> userCredentials = new HashMap<String, String>();
            userCredentials.put("adobeUserName", cb.getUsername());
            userCredentials.put("adobePassword", cb.getPassword());
            try {
                //
                // drm api activateDevice
                drmRef.activateDevice(userCredentials);
            } catch (ReaderDRMException e) {
                // A DRM failure replaces the Success and 0 defaults with the exception's error and
                // code, and the callback is then called with them.
                status = e.getError();
                event = e.getErrorCode();
            }

            //
            // After completion, return cb to caller. No more work
            cb.onActivateDeviceComplete(status, event);
        } catch (Exception e) {
            LogAdapter.error(logTag, "Exception: " + e.toString(), e);
            // An exception thrown by the callback itself also reaches this catch, so the callback
            // can be called again with ReaderDRMError.Exception and event 0.
            if (cb != null)
                cb.onActivateDeviceComplete(ReaderDRMError.Exception, 0);
        }
    }

}
