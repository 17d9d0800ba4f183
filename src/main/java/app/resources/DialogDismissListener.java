/*
 * Dialog button listener whose effect is fixed by the mode passed at construction: on a click,
 * mode 0 leaves the dialog alone and every other mode dismisses it, whichever button was pressed.
 */
package app.resources;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final int mode;

    public DialogDismissListener(int mode) {
        this.mode = mode;
    }

    private final void handleClick(DialogInterface dialog, int n) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int n) {
        switch (this.mode) {
            case 0:
                // mode 0 leaves the dialog open
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
