/*
 * Delays opening a book until the previous reader activity is gone. While one still exists and the
 * latch has counts left, it reposts itself 200 ms later and counts down once. After that it
 * launches the reader for bookPath.
 */
package app.library;

import android.os.Handler;

import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.concurrent.CountDownLatch;

public final class ReaderLaunchRetryTask implements Runnable {
    public final CountDownLatch latch;
    public final Handler handler;
    public final SonyActivity activity;
    public final String bookPath;

    public ReaderLaunchRetryTask(CountDownLatch latch, Handler handler, SonyActivity activity, String bookPath) {
        this.latch = latch;
        this.handler = handler;
        this.activity = activity;
        this.bookPath = bookPath;
    }

    @Override
    public void run() {
        CountDownLatch latch = this.latch;
        try {
            // The latch caps the retries. A latch of 5 allows five 200 ms reposts, about one
            // second, and the sixth run launches even if a reader activity still exists.
            if (ReaderApplication.doesReaderActivityExist() && latch.getCount() > 0) {
                LogAdapter.verbose("ReadingActivityLauncher", "Retry launch because ReaderActivity is still alive, latch.getCount:" + latch.getCount());
                // try again shortly while retries remain
                handler.postDelayed(this, 200);
                latch.countDown();
                return;
            }
            ReadingActivityLauncher.launchBookReadingActivity2(activity, null, bookPath, 0, false);
        } catch (ReaderActivityBusyException e) {
            LogAdapter.error("ReadingActivityLauncher", "exception : " + e);
        }
    }
}
