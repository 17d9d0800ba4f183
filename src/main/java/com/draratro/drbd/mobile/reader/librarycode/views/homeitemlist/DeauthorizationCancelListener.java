/*
 * Logs a debug line when the deauthorization progress dialog is cancelled. Any failed result is
 * reported by DeauthorizationDialog.onDismiss, not here.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.DialogInterface;

import com.draratro.drbd.reader.android.util.LogAdapter;

class DeauthorizationCancelListener implements DialogInterface.OnCancelListener
{
    /**
     * Deauthorizing: Dialog cancel has been invoked
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        LogAdapter.debug("DeauthorizationDialog", "DeAuthorizing: dialog cancel has been invoked");
    }

    public DeauthorizationCancelListener() {}
}
