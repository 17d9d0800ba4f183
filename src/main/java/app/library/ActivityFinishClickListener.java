/*
 * Whichever dialog button is clicked (the id is ignored), dismisses the dialog and then finishes
 * the activity given at construction, closing that screen.
 */
package app.library;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Activity finish click listener.
 */
public final class ActivityFinishClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ActivityFinishClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dlg, int id) {
        dlg.dismiss();
        activity.finish();
    }
}
