/*
 * Collects books stored outside the reader folder and, when there are any and an activity is
 * current, hands them to ExternalBooksConfirmRunnable on that activity's UI thread. It is run on
 * its own thread after an SD scan that had no entitlement request.
 */
package app.resources;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;

public final class ExternalBooksCopyTask implements Runnable {
    @Override
    public final void run() {
        LogAdapter.verbose("j", "runExternalBooksCopyTask()");
        ArrayList<Book> nonReaderFolderBooks = BookDbOperation.getInstance().getNonReaderFolderBooks();
        if(!nonReaderFolderBooks.isEmpty()) {
            final AppCompatActivity currentActivity = ClientConfigMgr.getInstance().getCurrentActivity();
            // With no current activity, the found list is discarded in this run.
            if(currentActivity != null) {
                currentActivity.runOnUiThread(new ExternalBooksConfirmRunnable(currentActivity, nonReaderFolderBooks));
            }
        }
    }
}
