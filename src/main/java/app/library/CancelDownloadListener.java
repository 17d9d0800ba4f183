package app.library;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "No" answer to downloading a missing book again: the dialog closes and nothing is queued.
 */
public final class CancelDownloadListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String path;

    public CancelDownloadListener(Activity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
