/*
 * Builds and shows a non-cancelable alert on the stored activity when run, saying the book cannot
 * be opened and asking the user to install a PDF app. The yes and no buttons get listeners that
 * are each given this launcher.
 */
package app.library;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.resources.ErrorLogUtil;
import app.resources.ResourceIds;
import app.ui.IconProvider;

public final class BookReadingLauncher implements Runnable {
    /**
     * Not read inside this class.
     */
    public final boolean showError;
    public final Activity activity;

    public BookReadingLauncher(Activity parent, boolean err) {
        activity = parent;
        showError = err;
    }

    @Override
    public void run() {
        Activity book = activity;
        try {
            String err = book.getString(ResourceIds.STR_MSG_CANNOT_OPEN);
            String message = book.getString(ResourceIds.STR_MSG_INSTALL_PDF_APP);
            new AlertDialog.Builder(book)
                    .setIcon(IconProvider.getDialogIcon(book))
                    .setCancelable(false)
                    .setTitle(err)
                    .setMessage(message)
                    .setPositiveButton(ResourceIds.STR_YES, new MarketLaunchListener(this))
                    .setNegativeButton(ResourceIds.STR_NO, new LauncherDialogClickListener(this))
                    .show();
        } catch (Exception e) {
            // A failure while looking up the strings or building or showing the dialog is logged,
            // and no dialog appears instead of the exception reaching the caller.
            ErrorLogUtil.appendAndLogError(e, new StringBuilder("launchBookReadingBackground::run : caught exception: "), "ReadingActivityLauncher", e);
            return;
        }
    }
}
