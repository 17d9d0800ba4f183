/*
 * Dialog click listener whose onClick does nothing, whatever the button index.
 */
package app.library;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
