/*
 * Handles confirmation of the delete-outdated dialog. It shows a progress dialog on the builder's
 * activity, then runs the deletion off the UI thread so the dialog stays responsive.
 */
package app.resources;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import app.tasks.ProgressTask;

import java.util.concurrent.Executors;

public final class DeleteOutdatedClickListener implements DialogInterface.OnClickListener {

    public final DeleteOutdatedDialogBuilder dialogBuilder;

    public DeleteOutdatedClickListener(DeleteOutdatedDialogBuilder builder) {
        dialogBuilder = builder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        AppCompatActivity act = dialogBuilder.activity;
        ProgressTask task = new ProgressTask();
        task.activity = act;
        Resources res = act.getResources();
        // The activity and the progress dialog are stored on the task. OutdatedCleanupRunnable
        // keeps that task as its payload.
        task.progressDialog = ProgressDialog.show(
                act,
                res.getString(ResourceIds.STR_DELETING_OUTDATED),
                res.getString(ResourceIds.STR_PLEASE_WAIT));
        // Each click creates a fresh single-thread executor for one cleanup run.
        Executors.newSingleThreadExecutor().submit(new OutdatedCleanupRunnable(task));
    }
}
