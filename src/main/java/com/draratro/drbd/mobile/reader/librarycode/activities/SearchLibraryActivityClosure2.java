package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.DialogInterface;

/**
 * Dismisses the dialog when it is cancelled.
 */
class SearchLibraryActivityClosure2 implements DialogInterface.OnCancelListener {

    public SearchLibraryActivityClosure2() {}

    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
