package com.draratro.drbd.mobile.reader.librarycode.views;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.resources.ResourceIds;

/**
 * Tells the user that the storage the books live on is not mounted. Where the screen cannot work
 * without it (the home screen), OK closes the screen; elsewhere OK only closes the message.
 */
public class SDCardCheckDialog {

    private final Activity activity;
    /**
     * True: back may cancel and OK only closes the message. False: back is blocked and OK also
     * finishes the activity.
     */
    private final boolean dismissOnly;

    public SDCardCheckDialog(Activity activity, boolean dismissOnly) {
        this.activity = activity;
        this.dismissOnly = dismissOnly;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage(ResourceIds.STR_MSG_MEDIA_UNMOUNTED_SHARED_VIA_USB_STORAGE)
                .setCancelable(dismissOnly)
                .setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog goes before finish, so it is not left on a finishing
                        // activity.
                        dialog.dismiss();
                        if (!dismissOnly) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
