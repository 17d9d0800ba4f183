/*
 * Decides what the back button does in WebStoreActivity, and is enabled from construction. When
 * the activity came from another app, it marks the activity as finished from outside, clears
 * RouterActivity's killed-by-Android flag and closes it. Otherwise a logged-in user simply leaves,
 * while a logged-out user gets SignInReminderDialogActivity and the store stays open.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities

import android.app.Activity
import android.content.Intent
import androidx.activity.OnBackPressedCallback
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr
import com.draratro.drbd.reader.android.util.LogAdapter
import logging.BooleanLogger

class WebStoreBackCallback(val activity: WebStoreActivity) :
    OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        LogAdapter.verbose("WebStoreActivity", "mFromExternalApp: " + activity.fromExternalApp)
        if (activity.fromExternalApp) {
            activity.finishedFromExternal = true
            RouterActivity.setKilledByAndroidFlag(false)
            activity.finish()
        } else {
            val loggedIn = ClientConfigMgr.loggedIn()
            BooleanLogger.logBoolean(
                "isLoggedIn : ",
                "WebStoreActivity",
                loggedIn
            )
            if (loggedIn) {
                activity.finish()
            } else {
                // The intent's context comes from ReaderApp's current activity, but it is started
                // from this activity.
                ReaderApp.getCurrentActivity2().also { mCurrentActivity: Activity? ->
                    val intent = Intent(mCurrentActivity, SignInReminderDialogActivity::class.java)
                    activity.startActivity(intent)
                }
            }
        }
    }
}
