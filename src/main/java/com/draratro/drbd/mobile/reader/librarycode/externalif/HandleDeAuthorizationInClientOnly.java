/*
 * Deauthorizes locally without any server call: it resets client configuration, clears the
 * IsUpgradeFromM2 flag, runs the DeauthUtils deauthorization and upgrade steps and forces a
 * logout, then reports success through the task's UI handler.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.os.Handler;

import com.draratro.drbd.mobile.reader.librarycode.common.DeauthorizeUserInClientOnly;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

import app.library.DeauthUtils;

/**
 * Handles De-Authorization in Client-Only mode
 *
 */
public class HandleDeAuthorizationInClientOnly {

    /**
     * Constructor
     *
     * @param task the task that was already initiated
     */
    public HandleDeAuthorizationInClientOnly(ExternalTask task) {
        // These steps run unconditionally and before the task object is read, so they happen even
        // when no result can be posted.
        ClientConfigMgr.getInstance().reset();
        AppPreferencesIf.getInstance().setBoolValue("IsUpgradeFromM2", false);
        DeauthUtils.doDeauth2();
        DeauthUtils.forceDeauthForUpgrade();
        ClientConfigMgr.forceLogout();

        Authentication taskObj = (Authentication) task.getObj();
        if (taskObj != null) {
            Handler uiHandler = taskObj.getHandler();
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is fixed at true because no server answer is involved.
                        DeauthorizeUserInClientOnly.getInstance().onDeAuthorizationResult(true);
                    }
                });
            }
        }
    }
}
