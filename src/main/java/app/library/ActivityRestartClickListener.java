/*
 * Ignores which dialog button was clicked: it dismisses the dialog first and then passes the
 * stored activity to ChromeCustomTabHelper.launchGooglePlayStore, without finishing it here.
 */
package app.library;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dismisses the dialog and launches the Google Play store.
 */
public final class ActivityRestartClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ActivityRestartClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dlg, int id) {
        dlg.dismiss();
        ChromeCustomTabHelper.launchGooglePlayStore(activity);
    }
}
