package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.DialogInterface;

/**
 * Dismisses the dialog for any button.
 */
class SearchLibraryActivityClosure3 implements DialogInterface.OnClickListener {

    public SearchLibraryActivityClosure3() {}

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
