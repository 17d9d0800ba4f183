/*
 * Runnable that shows a short toast with copiedCount formatted into the app's external-copy-done
 * message. It uses the application context, so no activity has to be alive.
 */
package app.library;

import android.widget.Toast;

import app.resources.ResourceIds;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;

public final class ExternalCopyDoneTask implements Runnable {
    public final int copiedCount;

    public ExternalCopyDoneTask(int copied) {
        copiedCount = copied;
    }

    @Override
    public void run() {
        String msg = String.format(ClientConfigMgr.getAppContext().getString(ResourceIds.STR_MSG_EXTERNAL_COPY_DONE), copiedCount);
        Toast.makeText(ClientConfigMgr.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
