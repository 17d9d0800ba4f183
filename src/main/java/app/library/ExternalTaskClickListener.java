/*
 * When signed in, a list choice queues an ExternalTask of type 19 on the shared scheduler and
 * toasts that the fetched data is saved in the Reader folder. Otherwise it only toasts that
 * sign-in is required. The dialog closes either way.
 */
package app.library;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;

/**
 * External task click listener.
 */
public final class ExternalTaskClickListener implements DialogInterface.OnClickListener {

    public final Context context;

    public ExternalTaskClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int answer) {

        if (ClientConfigMgr.loggedIn()) {
            // Indexes 0, 1 and 2 map to subtypes 1, 2 and 3; anything else, such as a button id
            // like -1, falls back to 4.
            int subType = 4;
            if (answer == 0) {
                subType = 1;

            } else if (answer == 1) {
                subType = 2;

            } else if (answer == 2) {
                subType = 3;
            }

            ExternalTask task = new ExternalTask(19, subType);
            ExternalTaskScheduler.getInstance().addTask(task);
            String msg = "取得したデータは、Readerフォルダに保存されます";
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

        } else {
            String msg = "この機能を利用するには、サインインが必要です";
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

        dialog.dismiss();
    }
}
