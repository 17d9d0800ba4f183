/*
 * Dismisses the dialog on any button click routed here; the button index is ignored.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.DialogInterface;

class SearchUpdateInfoOkListener implements DialogInterface.OnClickListener {

    public SearchUpdateInfoOkListener() {}

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
