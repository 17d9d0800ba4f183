/*
 * When the dialog closes, the custom tab recorded in DevTools, if any, is told of the dismissal
 * with a null argument. If none is recorded, the dismissal does nothing more.
 */
package app.library;

import android.content.DialogInterface;

import com.draratro.drbd.mobile.reader.librarycode.interfaces.ChromeCustomTabCallback;

public final class ChromeTabDismissListener implements DialogInterface.OnDismissListener {
    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        ChromeCustomTabCallback chromeCustomTabCallback = DevTools.activeCustomTab;
        if (chromeCustomTabCallback != null) {
            chromeCustomTabCallback.onDialogDismiss(null);
        }
    }
}
