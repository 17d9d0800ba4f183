/*
 * Dialog click handler for the log-writing level: it saves the clicked index through Persistance,
 * applies it to LogAdapter, shows the matching label in a toast and dismisses the dialog.
 */
package app.library;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.configdb.Persistance;
import com.draratro.drbd.reader.android.util.LogAdapter;

public final class WriteLogClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final CharSequence[] items;

    public WriteLogClickListener(Context context, CharSequence[] charSequenceArr) {
        this.context = context;
        this.items = charSequenceArr;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Context context = this.context;
        Persistance.setWriteLog(context, i);
        LogAdapter.setWriteLogLevel(context, i);
        // The clicked index also indexes items, so items needs an entry for every choice the
        // dialog shows; duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(context, "event log writing mode:" + this.items[i], 0).show();
        dialogInterface.dismiss();
    }
}
