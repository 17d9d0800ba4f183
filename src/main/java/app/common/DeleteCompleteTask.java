package app.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import app.resources.OutdatedCleanupRunnable;
import app.tasks.ProgressTask;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;

/**
 * Runs on the UI thread when a delete or move job ends. Mode 1 closes the progress dialog of the
 * outdated-books cleanup; mode 2 shows a message of a move batch.
 */
public final class DeleteCompleteTask implements Runnable {
    public final Object payload;
    public final int mode;

    public DeleteCompleteTask(OutdatedCleanupRunnable cleanup, int mode) {
        this.payload = cleanup;
        this.mode = mode;
    }

    public DeleteCompleteTask(String message, int mode) {
        this.payload = message;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 1) {
            ProgressTask task = (ProgressTask) ((OutdatedCleanupRunnable) payload).payload;
            ProgressDialog dialog = task.progressDialog;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            task.progressDialog = null;
        } else {
            Context context = ClientConfigMgr.getAppContext();
            if (context != null) {
                Toast.makeText(context, (String) payload, Toast.LENGTH_LONG).show();
            }
        }
    }
}
