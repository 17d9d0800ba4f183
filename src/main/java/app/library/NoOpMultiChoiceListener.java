/*
 * Ignores multi-choice clicks, leaving the list's own check state to record selections.
 */
package app.library;

import android.content.DialogInterface;

public final class NoOpMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
   public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
   }
}
