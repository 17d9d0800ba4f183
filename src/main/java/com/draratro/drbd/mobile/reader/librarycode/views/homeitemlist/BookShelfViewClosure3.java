/*
 * A cancel listener that only writes a verbose log entry when the dialog it is set on is
 * cancelled; it changes no state.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.DialogInterface;

import com.draratro.drbd.reader.android.util.LogAdapter;

class BookShelfViewClosure3 implements DialogInterface.OnCancelListener
{
    @Override
    public void onCancel(DialogInterface dialog)
    {
        LogAdapter.verbose("BookShelfView", "selectmore executing dialog  has been invoked");
    }
}
