package app.library;

import android.content.DialogInterface;

/**
 * Legacy content notice, Cancel: closes the notice; the book is not opened and the notice shows
 * again next time.
 */
public final class LegacyNoticeCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
