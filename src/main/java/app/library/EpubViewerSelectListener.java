/*
 * Click handler for a single-choice list: saves the chosen index n under preference key
 * EpubViewerSelect, shows a short toast naming items[n], then dismisses the dialog.
 */
package app.library;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

/**
 * ePub viewer selection listener
 */
public final class EpubViewerSelectListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final CharSequence[] items;

    public EpubViewerSelectListener(Context context, CharSequence[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int n) {
        AppPreferencesIf.getInstance().setIntValue("EpubViewerSelect", n);
        // items must list labels in the dialog's order, since n picks both the stored value and
        // the label shown.
        String sb = "ePub Viewer:" + items[n];
        Toast.makeText(context, sb, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }
}
