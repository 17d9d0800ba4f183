/*
 * Handles a dialog button by opening a store search for PDF viewers. It then resets
 * ReadingActivityLauncher's static launch flag and, when the launcher's showError flag is set,
 * finishes the launcher's activity.
 */
package app.library;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.draratro.drbd.reader.android.util.LogAdapter;

public final class MarketLaunchListener implements DialogInterface.OnClickListener {

    @NonNull
    public final BookReadingLauncher launcher;

    public MarketLaunchListener(@NonNull BookReadingLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LogAdapter.debug("ReadingActivityLauncher", "Launch Android Market");
        BookReadingLauncher bookLauncher = this.launcher;
        Activity activity = bookLauncher.activity;
        boolean launchInProgress = ReadingActivityLauncher.launchInProgress;
        LogAdapter.verbose("ReadingActivityLauncher", "Google Play URI for Pdf Viewer: market://search?q=" + "pdf");
        Uri uri = Uri.parse("market://search?q=" + "pdf");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Request code 2 identifies this launch when the activity's onActivityResult is called.
        activity.startActivityForResult(intent, 2);
        // Reset to false as soon as the store activity has been requested.
        ReadingActivityLauncher.launchInProgress = false;
        if (bookLauncher.showError) {
            activity.finish();
        }
    }
}
