/*
 * Any click in the dialog this is attached to cancels every task of type 7 on the shared
 * scheduler, whatever the index.
 */
package app.library;

import android.content.DialogInterface;

import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;

public final class CancelAllTasksListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        ExternalTaskScheduler.getInstance().cancelAllTasksByType(7);
    }
}
