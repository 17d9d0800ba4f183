/*
 * A dialog button listener that does nothing, so pressing the button only lets the dialog close as
 * usual.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int whichButton) { /* do nothing */ }

    public CancelClickListener() {}
}
