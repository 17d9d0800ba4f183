/*
 * Shows a cancelable alert telling the user the content cannot be opened, with a single OK button.
 * The dialog is built and shown only when run() executes.
 */
package app.library;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.ui.IconProvider;
import app.resources.DialogDismissListener;
import app.resources.ResourceIds;

public final class CannotOpenDialogTask implements Runnable
{
    public final Activity activity;

    public CannotOpenDialogTask(Activity activity1)
    {
        activity = activity1;
    }

    /**
     * Must run on the activity's UI thread, because it builds and shows a dialog.
     */
    @Override
    public final void run()
    {
        (new AlertDialog.Builder(activity)).setIcon(IconProvider.getDialogIcon(activity)).setCancelable(true).setTitle(ResourceIds.STR_MSG_CANNOT_OPEN).setMessage(ResourceIds.STR_MSG_CANNOT_OPEN_CONTENT_ERROR).setPositiveButton(ResourceIds.STR_OK, new app.resources.DialogDismissListener(1)).show();
    }
}
