/*
 * Saves the picked index under preference key PointUpdateModeSelect, toasts the matching label
 * from items and dismisses the dialog; the label is shown only, never stored.
 */
package app.library;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

/**
 * Point update mode selection listener
 */
public final class PointUpdateModeSelectListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final CharSequence[] items;

    public PointUpdateModeSelectListener(Context context, CharSequence[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int n) {
        // Storing the index rather than the label means reordering items changes the meaning of
        // saved values.
        AppPreferencesIf.getInstance().setIntValue("PointUpdateModeSelect", n);
        String sb = "Point update mode:" + items[n];
        Toast.makeText(context, sb, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }
}
