package app.library;

import android.content.DialogInterface;

/**
 * Development features dialog, Cancel: closes the dialog and saves nothing.
 */
public final class FeatureCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
