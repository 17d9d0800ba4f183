/*
 * Dialog cancel listener that dismisses the dialog once it is cancelled.
 */
package app.library;

import android.content.DialogInterface;

public final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

}
