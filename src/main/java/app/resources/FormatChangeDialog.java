/*
 * Shows the format-change dialog when two stored preferences allow it: an active flag that must be
 * true and a show-again flag that defaults to true. When both allow it, a dialog fragment wrapping
 * a FormatChangeDialogBuilder is shown under a fixed tag. The active flag is then cleared whether
 * or not the dialog appeared, so later calls do nothing until that flag is set true again.
 */
package app.resources;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

public final class FormatChangeDialog
{
    /**
     * Created lazily by showIfNeeded and handed to each dialog builder; the class declares no
     * instance fields, so it carries no state of its own.
     */
    public static FormatChangeDialog instance;
    
    public static void showIfNeeded(final AppCompatActivity appCompatActivity) {
        if (FormatChangeDialog.instance == null) {
            FormatChangeDialog.instance = new FormatChangeDialog();
        }
        final FormatChangeDialog formatChangeDialog = FormatChangeDialog.instance;
        LogAdapter.debug("t", "showFormatChangeDialog_ifNeed()\n active: " + AppPreferencesIf.getInstance().getBoolValue("FORMAT_CHANGE_DIALOG_IS_ACTIVE", false) + "\n showAgain: " + AppPreferencesIf.getInstance().getBoolValue("FORMAT_CHANGE_DIALOG_IS_SHOW_AGAIN", true));
        // A missing active flag reads as false, so nothing happens until that flag has been stored
        // as true.
        if (AppPreferencesIf.getInstance().getBoolValue("FORMAT_CHANGE_DIALOG_IS_ACTIVE", false)) {
            if (AppPreferencesIf.getInstance().getBoolValue("FORMAT_CHANGE_DIALOG_IS_SHOW_AGAIN", true)) {
                final DialogFragment dialogFragment = DialogBuilderFragment.newInstance(new FormatChangeDialogBuilder(formatChangeDialog, appCompatActivity));
                final FragmentManager supportFragmentManager = appCompatActivity.getSupportFragmentManager();
                final FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                // An earlier dialog still registered under this tag is removed in the same
                // transaction, so repeated calls do not stack copies.
                final Fragment b = supportFragmentManager.findFragmentByTag("FORMAT_CHANGE_DIALOG");
                if (b != null) {
                    transaction.remove(b);
                }
                dialogFragment.show(transaction, "FORMAT_CHANGE_DIALOG");
            }
            // The dialog is offered only once per activation
            LogAdapter.debug("t", "setActive() : false");
            AppPreferencesIf.getInstance().setBoolValue("FORMAT_CHANGE_DIALOG_IS_ACTIVE", false);
        }
    }
}
