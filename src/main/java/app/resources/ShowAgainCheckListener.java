/*
 * Stores the dialog checkbox's state as the show-again preference, inverted.
 */
package app.resources;

import android.widget.CompoundButton;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

public final class ShowAgainCheckListener implements CompoundButton.OnCheckedChangeListener
{
    public final FormatChangeDialogBuilder dialogBuilder;
    
    public ShowAgainCheckListener(final FormatChangeDialogBuilder dialogBuilder) {
        this.dialogBuilder = dialogBuilder;
    }
    
    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
        // Checked means do not show again, so b true stores false; each toggle writes at once, so
        // unchecking the box stores true again.
        final boolean showAgain = !b;
        LogAdapter.debug("t", "setShowAgain() : " + showAgain);
        AppPreferencesIf.getInstance().setBoolValue("FORMAT_CHANGE_DIALOG_IS_SHOW_AGAIN", showAgain);
    }
}
