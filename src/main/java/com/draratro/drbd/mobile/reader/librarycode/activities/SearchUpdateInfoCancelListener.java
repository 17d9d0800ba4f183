/*
 * Dismisses the dialog it is attached to whenever that dialog is cancelled.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.DialogInterface;

class SearchUpdateInfoCancelListener implements DialogInterface.OnCancelListener {

    public SearchUpdateInfoCancelListener() {}

    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
