package app.library;

import android.content.DialogInterface;

/** Cancel on the legacy content notice: the dialog closes and nothing opens. */
public final class LegacyNoticeCancelListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Unlike OK, this leaves "ShownLegacyViewerInfo" unset.
        dialog.dismiss();
    }
}
