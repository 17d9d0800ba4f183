/*
 * Runs one of two jobs, chosen by mode, against an untyped target. Mode 0 is the follow-up posted
 * to the main thread when an SD scan's background work ends. It either queues a full entitlement
 * update or starts the external-book copy check, then reports scan completion or cancellation to
 * the shared BookThumbnailServiceProvider. Any other mode drains that provider's processing list,
 * asking its remote service for a thumbnail for each book request. It unbinds the provider when
 * the list is empty or the service call fails.
 */
package app.resources;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.library.BookThumbnailRequest;
import app.library.BookThumbnailServiceProvider;
import app.library.ScanEvent;
import app.library.ThumbnailTarget;

import java.util.Iterator;

public final class BackgroundTaskRunnable implements Runnable {

    /**
     * Picks the job in run(): 0 for the scan follow-up, any other value for thumbnail processing;
     * target must match, since it is cast without a check.
     */
    public final int mode;
    public final Object target;

    public BackgroundTaskRunnable(final Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The ScanRequest is shared with the background runnable that posted this job, so
                // the flag read below is whatever the requester set before the scan.
                final ScanRequest request = ((SdScanBackgroundRunnable)target).task;
                LogAdapter.debug("j", "onPostExecute()");
                System.gc();
                if(request.postExecuteEntitlement) {
                    // Cleared before the update is queued, so running this job again for the same
                    // request does not queue a second one.
                    request.postExecuteEntitlement = false;
                    LogAdapter.verbose("j", "runSDScanAndFetchEntitlements ENT req!");
                    // Turns on full entitlement updates and overwrites the stored sync time before
                    // the external task is queued.
                    ClientConfigMgr.setEntitlementFullUpdates(true);
                    ClientConfigMgr.setEntitlementSyncTime("");
                    final ExternalTask task = new ExternalTask(7);
                    ExternalTaskScheduler.getInstance().addTask(task);
                    // register adds without a duplicate check, so each scan that takes this branch
                    // adds another listener instance.
                    GuiOperations.registerEntitlementsProcessListener2(new SqliteCompat());
                }
                else {
                    // Without an entitlement request, the search for books outside the reader
                    // folder runs on its own thread, keeping that database work off the main
                    // thread.
                    new Thread(new ExternalBooksCopyTask()).start();
                }

                // Counts as cancelled only when the manager still holds a scan task and its cancel
                // flag is set; with no task the scan is reported as completed.
                boolean cancelled = false;
                final SdScanManager scanManager = SdScanManager.getInstance();
                if(scanManager.scanTask != null) {
                    cancelled = scanManager.cancelRequested;
                }

                if(cancelled) {
                    LogAdapter.verbose("j", "scan cancelled");
                    ReaderApp.instance.getSessionStore().cancelProcessing();
                } else {
                    LogAdapter.verbose("j", "scan completed");
                    final BookThumbnailServiceProvider sessionStore = ReaderApp.instance.getSessionStore();
                    // Completion is queued as an event on the same processing list the thumbnail
                    // loop drains, followed by the same restart check made when the scan started.
                    sessionStore.addToProcessingList2(ScanEvent.SD_SCAN_COMPLETED);
                    sessionStore.restartServiceIfNeeded();
                }
            break;
            default:
            // Each pass removes one item under the list's lock and handles it outside the lock, so
            // items can be added while a thumbnail is extracted; the break on an empty list leaves
            // this while loop, not the switch.
            while (true) {
                // --- process list
                final BookThumbnailServiceProvider provider = (BookThumbnailServiceProvider)target;
                ThumbnailTarget book = null;
                synchronized (provider.processingList) {
                    // stop once the queue is empty
                    if (provider.processingList.size() == 0) {
                        break;
                    }
                    final Iterator<ThumbnailTarget> it = (Iterator<ThumbnailTarget>) provider.processingList.iterator();
                    book = it.next();
                    it.remove();
                }

                LogAdapter.verbose("h", "processNext(): " + book);
                try {
                    // Only thumbnail requests call the service; other items such as scan events
                    // are just removed and passed to notifyProcessed.
                    if (book instanceof BookThumbnailRequest) {
                        final BookThumbnailRequest bookThumbnailRequest = (BookThumbnailRequest)book;
                        final String bookPath = bookThumbnailRequest.book.getAbsolutePath(ClientConfigMgr.getAppContext());
                        // The resulting path is stored on the request itself, so notifyProcessed
                        // in the finally block receives it with the request.
                        bookThumbnailRequest.thumbnailPath = provider.service.extractThumbnailAndGetLocation(bookPath);
                    }
                }catch (Exception ex) {
                     // Any failure drops the service and the connection, marking the connection
                     // closed first, then asks for a restart and stops the loop; items still in
                     // the list stay there.
                     LogAdapter.error("h", "Exception while calling remote service for book: " + book);
                        provider.service = null;
                        if (provider.connection != null) {
                            provider.connection.closed = true;
                        provider.connection = null;
                    }
                        provider.restartServiceIfNeeded();
                        break;
                } finally {
                    // Runs for every removed item, including the one whose service call failed.
                    provider.notifyProcessed(book);
                }
            }
            // Reached both when the list empties and after a failure, so in the failure case
            // unbind follows restartServiceIfNeeded.
            BookThumbnailServiceProvider.unbind((BookThumbnailServiceProvider)target);
            break;
        }
    }
}
