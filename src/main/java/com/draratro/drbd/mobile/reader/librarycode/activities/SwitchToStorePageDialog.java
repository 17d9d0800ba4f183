/*
 * Shows a non-cancelable alert that sends the user to the regional store home page. The static
 * show lazily creates one shared instance, which builds a DialogFragment through
 * DialogBuilderFragment. Its builder produces an AlertDialog with a single Next button that reads
 * the "home" value from the region settings and passes it to WebStoreActivity.launchStoreUrl. The
 * fragment is committed under the tag SWITCH_STORE_PAGE_DIALOG after any fragment already holding
 * that tag is removed.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.resources.ResourceIds;

import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;
import com.draratro.drbd.reader.android.region.IRegionSettings;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;

public class SwitchToStorePageDialog {
    public static SwitchToStorePageDialog instance;

    private SwitchToStorePageDialog() {
    }

    private static SwitchToStorePageDialog getInstance() {
        if (instance == null) {
            instance = new SwitchToStorePageDialog();
        }
        return instance;
    }

    public static void show(AppCompatActivity activity) {
        getInstance().showSwitchToStorePageDialog(activity);
    }

    private void showSwitchToStorePageDialog(AppCompatActivity activity) {
        // The click handler launches the store with the context handed to createDialog, not with
        // the activity passed to show.
        DialogFragment dialogFragment = DialogBuilderFragment.newInstance(new DialogBuilderFragment.DialogBuilder() {
            @Override
            public Dialog createDialog(final Context context, Bundle savedInstanceState) {
                return new AlertDialog.Builder(context)
                        .setTitle(ResourceIds.STR_SWITCH_STORE_DLG_TITLE)
                        .setMessage(ResourceIds.STR_SWITCH_STORE_DLG_DESC)
                        .setPositiveButton(ResourceIds.STR_NEXT,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        IRegionSettings factory = RegionSettingsFactory.getInstance();
                                        String homeUrl = factory.getStringValue("home");
                                        WebStoreActivity.launchStoreUrl(context, homeUrl);
                                    }
                                })
                        .create();
            }
        });

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Removing the earlier dialog in the same transaction that shows the new one makes
        // repeated calls replace the dialog rather than stack another on top.
        Fragment previousDialog = fragmentManager.findFragmentByTag("SWITCH_STORE_PAGE_DIALOG");
        if (previousDialog != null) {
            fragmentTransaction.remove(previousDialog);
        }
        // Back presses and outside touches are ignored, so the Next button is the user's only way
        // out of the dialog.
        dialogFragment.setCancelable(false);
        dialogFragment.show(fragmentTransaction, "SWITCH_STORE_PAGE_DIALOG");
    }
}
