/*
 * When a dialog is cancelled, calls onDialogDismiss(null) on DevTools.activeCustomTab if one is
 * set, and otherwise does nothing.
 */
package app.library;

import android.content.DialogInterface;

import com.draratro.drbd.mobile.reader.librarycode.interfaces.ChromeCustomTabCallback;

public final class CancelDismissListener implements DialogInterface.OnCancelListener {
   public final void onCancel(DialogInterface dialog) {
      ChromeCustomTabCallback callback = DevTools.activeCustomTab;
      if (callback != null) {
         callback.onDialogDismiss(null);
      }
   }
}
