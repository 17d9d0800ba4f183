package com.draratro.drbd.reader.other.jp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.os.UserManager
import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity
import com.draratro.drbd.reader.android.util.LogAdapter
import app.library.ActivityFinishClickListener
import app.ui.IconProvider
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil

/**
 * Launcher entry point that forwards intents to [RouterActivity].
 */
class main : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        LogAdapter.verbose(TAG, "onCreate()")
        super.onCreate(savedInstanceState)

        val intent = intent
        if (intent != null) {
            val strAction = intent.action
            val categroySet = intent.categories
            // Only a launcher start (MAIN with the LAUNCHER category) goes through the owner
            // check; every other intent is forwarded unchanged.
            if (Intent.ACTION_MAIN == strAction
                && categroySet != null
                && categroySet.contains(Intent.CATEGORY_LAUNCHER)
            ) {

                // The normal flow runs unless checkOwnerExists reports true, in which case the
                // error dialog is shown and nothing is launched.
                if (!checkOwnerExists()) {
                    proceedToNormalFlow()
                } else {
                    showErrorDialogForOwner()
                }
                // The return keeps a launcher intent from also falling through to
                // passThroughIntentTo.
                return
            }
        }
        LogAdapter.verbose(TAG, "intent is not from launcher")
        passThroughIntentTo()
    }

    /**
     * Emit a [RouterActivity] Intent.
     */
    private fun proceedToNormalFlow() {
        LogAdapter.verbose(TAG, "proceedToNormalFlow()")
        val intent = Intent()
        intent.setClassName("com.draratro.drbd.reader.other.jp", "com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity")
        // NEW_TASK is added because this activity finishes immediately after starting the router.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Pass through the Intent.
     */
    private fun passThroughIntentTo() {
        LogAdapter.verbose(TAG, "passThroughIntentTo() classname : " + RouterActivity::class.java.name)
        // The original intent is reused, so its action, data, extras and flags reach
        // RouterActivity with only the target class replaced.
        val intent = intent
        intent.setClassName("com.draratro.drbd.reader.other.jp", "com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity")
        startActivity(intent)
        finish()
    }

    private fun checkOwnerExists(): Boolean {
        val userManager = getSystemService(UserManager::class.java)
        // Serial number 0 identifies the device owner.
        val serialNumber = userManager!!.getSerialNumberForUser(Process.myUserHandle())
        // True only when both the user is not the device owner and StorageUtil.isLegacyStorage holds; the owner always
        // proceeds.
        if (serialNumber != 0L && StorageUtil.isLegacyStorage(this)) {
            return true
        }
        return false
    }

    /**
     * Builds and shows an alert dialog for when the app fails to launch.
     * Used when the current user is not the owner, and the app needs to be launched by the owner.
     */
    private fun showErrorDialogForOwner() {
        android.app.AlertDialog.Builder(this)
            .setIcon(IconProvider.getIcon(this))
            .setTitle(R.string.STR_ATTENTION)
            .setMessage(R.string.STR_MSG_OWNER_USER_REQUIRED)
            .setPositiveButton("OK", ActivityFinishClickListener(this))
            .show()
    }

    companion object {
        val TAG = main::class.java.simpleName
    }
}
