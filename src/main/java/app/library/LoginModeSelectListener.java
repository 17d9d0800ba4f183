/*
 * Single-choice click handler: saves the picked index under preference key LoginModeSelect, shows
 * a short toast with the matching label, then dismisses the dialog.
 */
package app.library;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

/**
 * Login mode selection listener
 */
public final class LoginModeSelectListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final CharSequence[] items;

    public LoginModeSelectListener(Context context, CharSequence[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int n) {
        AppPreferencesIf.getInstance().setIntValue("LoginModeSelect", n);
        // n must index into items: an out-of-range n throws here, after the preference has already
        // been saved.
        String sb = "Login mode:" + items[n];
        Toast.makeText(context, sb, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }
}
