/*
 * Click handler that cancels its dialog, whichever button was pressed.
 */
package app.resources;

import android.content.DialogInterface;

public final class DialogCancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.cancel();
    }
}
