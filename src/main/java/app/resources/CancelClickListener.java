/*
 * Dialog button handler that cancels, rather than dismisses, its dialog when clicked.
 */
package app.resources;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {

    public CancelClickListener() {}

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
