/*
 * Asks the web API to deauthorize the device, clears local authorization state only when the
 * answer is AllGood, and posts the outcome to the UI thread through the task's handler. Failures
 * are reported to CoreCallBack and turned into an error number for the result dialog.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.os.Handler;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import app.resources.GuiOperations;

import app.library.DeauthUtils;

public class HandleDeAuthorization {

    /**
     * Constructor
     *
     * @param task the task that was initiated earlier
     */
    public HandleDeAuthorization(ExternalTask task) {
        final boolean isDeAuth;
        int errno = -1;
        IReaderStoreWebApi rs = ReaderStoreWebApiFactory.createInstance();
        LogAdapter.verbose("HandleDeAuthorization", "new()");
        boolean deauth_state = false;
        Authentication taskObj = (Authentication) task.getObj();

        // Starts as UnknownError so that an exception or a null return from deauthorize counts as
        // failure.
        WebApiConstants.Notices dauth = WebApiConstants.Notices.UnknownError;
        try {
            dauth = rs.deauthorize();
        } catch (Exception e) {
        }
        if (dauth == null) {
            dauth = WebApiConstants.Notices.UnknownError;
        }

        LogAdapter.verbose("HandleDeAuthorization", "handleDeAuthorization: isDeauth: " + dauth);
        if (dauth == WebApiConstants.Notices.AllGood) {
            isDeAuth = true;
            errno = -1;
        } else {
            isDeAuth = false;
            // On failure the dialog gets the HTTP status when the API recorded a notice, else the
            // fixed -50508; success passes -1.
            if (rs.getNotices() != null) {
                errno = rs.getStatusCode();
            } else {
                errno = -50508;
            }

            try {
                // Error reporting is best effort: an exception here is swallowed so the UI result
                // is still posted.
                new CoreCallBack().takeAction(rs.getStatusCode(), rs.getNotices(), rs.getErrors(), rs.getErrorMessage());
            } catch (Exception e) {
            }
        }

        if (isDeAuth) {
            deauth_state = true;

            // Local state is reset only after the server confirms, so a failed call leaves local
            // configuration untouched.
            ClientConfigMgr.getInstance().reset();
            AppPreferencesIf.getInstance().setBoolValue("IsUpgradeFromM2", false);
            DeauthUtils.doDeauth2();
        }

        // Final copies let the anonymous Runnable capture the results, and the dialog callback
        // runs on the thread that owns the handler.
        final boolean ds = deauth_state;
        final int erno = errno;
        Handler uiHandler = null;
        if (taskObj != null) {
            uiHandler = taskObj.getHandler();
        }
        // Without a task object or handler the result is dropped and no dialog is notified.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogAdapter.verbose("HandleDeAuthorization", "in new() deauth_state : " + ds);
                    GuiOperations.getInstance().deauthorizationDialog.onDeAuthorizationResult(ds, erno);
                }
            });
        }
    }
}
