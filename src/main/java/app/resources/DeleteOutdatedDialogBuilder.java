/*
 * Builds the confirmation dialog for deleting outdated books, using an inflated layout and OK and
 * Cancel buttons. OK passes this builder to DeleteOutdatedClickListener, which reads its activity
 * to show progress and start the cleanup.
 */
package app.resources;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.IconProvider;

import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

public final class DeleteOutdatedDialogBuilder implements DialogBuilderFragment.DialogBuilder {

    public final AppCompatActivity activity;

    public DeleteOutdatedDialogBuilder(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public Dialog createDialog(Context context, Bundle args) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent because the dialog, not a view group, hosts this view, so
        // the layout root's parameters are not applied.
        @SuppressLint("InflateParams") View view = inflater.inflate(LayoutIds.delete_outdated_confirmation, null);

        return new AlertDialog.Builder(context)
                .setIcon(IconProvider.getDialogIcon(context))
                .setTitle(ResourceIds.STR_DELETE_OUTDATED)
                .setView(view)
                .setCancelable(true)
                .setNegativeButton(ResourceIds.STR_CANCEL, null)
                .setPositiveButton(ResourceIds.STR_OK, new DeleteOutdatedClickListener(this))
                .create();
    }
}
