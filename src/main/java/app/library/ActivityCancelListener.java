/*
 * On dialog cancel, dismisses the dialog and then finishes the activity given at construction, so
 * cancelling the dialog also closes that screen.
 */
package app.library;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Activity cancel listener
 */
public final class ActivityCancelListener implements DialogInterface.OnCancelListener {
    public final Activity activity;

    public ActivityCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        activity.finish();
    }
}
