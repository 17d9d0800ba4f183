/*
 * Does the background part of an SD scan and hands the follow-up to the main thread. It announces
 * the scan start to the thumbnail service provider, checks the master database, then scans up to
 * two storage locations, checking the request's cancel flag before each. When the loop completes
 * it posts BackgroundTaskRunnable in mode 0 with itself as target, which reads task to decide what
 * happens after the scan.
 */
package app.resources;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.library.BookThumbnailServiceProvider;
import app.library.ScanEvent;
import app.library.SdScanner;

// background task
public final class SdScanBackgroundRunnable implements Runnable {
    /**
     * Shared with the mode 0 follow-up: its cancelled flag is checked here, and its
     * postExecuteEntitlement flag there.
     */
    public final ScanRequest task;
    public final Handler mainHandler;

    public SdScanBackgroundRunnable(final ScanRequest task) {
        this.task = task;
        // Bound to the main looper whichever thread builds this object, so the follow-up always
        // runs on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void run() {
        LogAdapter.debug("j", "doInBackground()");
        final BookThumbnailServiceProvider thumbnailServiceProvider = ReaderApp.instance.getSessionStore();
        thumbnailServiceProvider.addToProcessingList2(ScanEvent.SD_SCAN_STARTED);
        thumbnailServiceProvider.restartServiceIfNeeded();
        final long currentTimeMillis = System.currentTimeMillis();
        BookDbOperation.getInstance().performSanityCheck();
        // The duration is logged in seconds; for example, 1500 ms prints 1.5.
        LogAdapter.debug("j", "SDScan scan doInBackground DOING SANITY CHECK on master DB finished took " + (System.currentTimeMillis() - currentTimeMillis) / 1000.0 + " seconds");

        // Index 0 is internal storage; index 1 is checked with isStorageAvailable and passed to
        // getStoragePath.
        for(int i = 0; i < 2; ++i) {
            final ScanRequest scanRequest = this.task;

            if(scanRequest.cancelled) {
                // A cancel returns before the follow-up is posted, so mode 0 does not run for a
                // scan cancelled here.
                return;
            }
            // each of the two storage locations is scanned only when it is enabled
            final Context appContext = ClientConfigMgr.getAppContext();
            final boolean scanEnabled = (i == 0) ?
               com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil.isInternalStorageAvailable() :
                com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil.isStorageAvailable(i, appContext);

            if(scanEnabled) {
                new SdScanner(ClientConfigMgr.getAppContext(), com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil.getStoragePath(i, ClientConfigMgr.getAppContext()));
            }
        }
            // Posted only after both indexes have been handled.
            mainHandler.post(new BackgroundTaskRunnable(this, 0));
    }
}
