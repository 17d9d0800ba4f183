/*
 * Runs one of two jobs, chosen by the constructor used. Built from a ProgressTask (mode 0), it
 * deletes outdated entries from both book databases and posts a DeleteCompleteTask to the main
 * thread. Built from a RouterActivity (mode 1), it tries to launch the reading activity for a
 * book. If that launch returns false, it waits three seconds and finishes the activity.
 */
package app.resources;

import android.os.Handler;
import android.os.Looper;

import app.common.DeleteCompleteTask;
import app.library.ReadingActivityLauncher;
import app.tasks.ProgressTask;

import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;

public final class OutdatedCleanupRunnable implements Runnable {

    public final Object payload;
    public final Object target;
    public final int mode;

    /**
     * In mode 0 this holds the main database's deletion count. In mode 1 it is the value passed in
     * and forwarded to the launcher.
     */
    public int deletedCount;

    public OutdatedCleanupRunnable(ProgressTask task) {
        mode = 0;
        payload = task;
        target = new Handler(Looper.getMainLooper());
    }

    public OutdatedCleanupRunnable(RouterActivity routerActivity, String bookID, int deletedCount) {
        mode = 1;
        target = routerActivity;
        payload = bookID;
        this.deletedCount = deletedCount;
    }

    @Override
    public void run() {
        switch (mode) {
            // Reached for mode 1. Any exception, including an interrupted sleep, is swallowed, so
            // the activity may stay open.
            default: {
                RouterActivity act = (RouterActivity) target;
                try {
                    if (!ReadingActivityLauncher.launchBookReadingActivity2(act, null, (String) payload, deletedCount, true)) {
                        Thread.sleep(3000L);
                        act.finish();
                    }
                } catch (Exception e) {
                    //Exception should be handled silently.
                }
                return;
            }
            case 0: {
                LogAdapter.verbose(TAG, "doInBackground()");
                // Only the main database's count is kept; the result from the external database is
                // not stored.
                deletedCount = BookDbOperation.getInstance().deleteOutdated();
                ExternalBookDbOperation.getInstance().deleteOutdated();
                Handler handler = (Handler) target;
                // Posted through the main-looper handler so completion runs on the UI thread after
                // deletedCount is set.
                Runnable task = new DeleteCompleteTask(this, 1);
                handler.post(task);
            }
        }
    }

    private static final String TAG = "h";
}
