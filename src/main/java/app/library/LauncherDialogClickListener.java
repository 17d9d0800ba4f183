/*
 * Handles the decline choice of a launcher dialog. It clears the static in-progress flag so
 * another launch can begin, and closes the launcher's activity only when that launcher was set to
 * show errors.
 */
package app.library;

import android.content.DialogInterface;

import com.draratro.drbd.reader.android.util.LogAdapter;

public final class LauncherDialogClickListener implements android.content.DialogInterface.OnClickListener
{
    public final BookReadingLauncher launcher;

    public LauncherDialogClickListener(BookReadingLauncher bookreadinglauncher)
    {
        launcher = bookreadinglauncher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        LogAdapter.debug("ReadingActivityLauncher", "User selected not to Launch Android Market");
        ReadingActivityLauncher.launchInProgress = false;
        if (launcher.showError)
            launcher.activity.finish();
    }
}
