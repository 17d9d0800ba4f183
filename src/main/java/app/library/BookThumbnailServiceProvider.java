/*
 * Queues thumbnail requests and scan events in an insertion-ordered set, and binds the thumbnail
 * service whenever the queue is non-empty and no connection exists. Callers add entries through
 * requestThumbnail, requestCover or cancelProcessing, and each calls restartServiceIfNeeded after
 * queuing. Results come back through notifyProcessed. Book requests go to the checkpoint handler,
 * the request's own processor and every registered listener. Any other entry goes to the
 * checkpoint handler and the checkpoint listeners. unbind drops the connection, clears the
 * thumbnail cache directory and binds again if work is still queued.
 */
package app.library;

import android.content.Context;
import android.content.Intent;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.IThumbnailService;
import com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.ThumbnailService;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Keeps a service connection to the thumbnail service {@link ThumbnailService}. Entries queued
 * here are processed by the service, and the result is sent back to the request's processor
 * and to the registered listeners.
 */
public final class BookThumbnailServiceProvider {
    public static volatile BookThumbnailServiceProvider instance;
    public final ScanCheckpointHandler cache;
    public IThumbnailService service = null;
    public Context context = null;
    public ThumbnailServiceConnection connection = null;
    /**
     * Pending work, guarded by synchronizing on the set itself. Because it is a set, adding an
     * equal entry again keeps a single copy in its first position.
     */
    public volatile LinkedHashSet processingList;

    /**
     * ThumbnailProcessor listeners told about every finished book request; iterate it only while
     * holding its lock.
     */
    public volatile HashSet listeners;
    public boolean servicePending;
    /**
     * Listeners that are notified of scan checkpoint events.
     */
    public volatile HashSet listenerSet;

    public BookThumbnailServiceProvider() {
        servicePending = true;
        LogAdapter.verbose("h", "BookThumbnailServiceProvider()");
        this.context = ReaderApp.instance.getApplicationContext();
        this.processingList = new LinkedHashSet();
        this.listeners = new HashSet();
        this.listenerSet = new HashSet();
        this.cache = new ScanCheckpointHandler();

        servicePending = true;
    }

    /**
     * Static helper that takes the provider explicitly. The finally block runs even when unbinding
     * throws. The service and connection are therefore always cleared, and restartServiceIfNeeded
     * sees a null connection and binds again if entries remain.
     */
    public static void unbind(BookThumbnailServiceProvider self) {
        LogAdapter.verbose("h", "unbindService()");
        try {
            if (self.connection != null)
                self.context.unbindService(self.connection);
            else
                LogAdapter.verbose("h", "Service not bound.");
        } catch (Exception ex) {
            LogAdapter.error("h", "unbindService()", ex);
        } finally {
            ThumbnailService.clearThumbnailCacheDirectory();

            self.service = null;
            if (self.connection != null) {
                self.connection.closed = true;
                self.connection = null;
            }
            self.restartServiceIfNeeded();
        }
    }

    /**
     * Submit the given entry to the thumbnail service for processing
     */
    public void addToProcessingList2(ThumbnailTarget entry) {
        LogAdapter.verbose("h", String.valueOf(new StringBuilder().append("addToProcessingList(): ").append(entry)));
        // Only book requests are checked. A request whose book is null is dropped without notice,
        // while scan events and other targets are always queued.
        if (entry instanceof BookThumbnailRequest) {
            BookThumbnailRequest mBook = (BookThumbnailRequest) entry;
            Book book = mBook.book;
            if (book == null) // Entries without a book are ignored
                return;
        }

        synchronized (this.processingList) {
            this.processingList.add(entry);
        }
    }

    /**
     * Queues a thumbnail request for the book; the processor is told when it is done.
     */
    public void requestThumbnail(Book book, ThumbnailProcessor processor) {
        BookThumbnailRequest request = new BookThumbnailRequest(book);
        request.processor = processor;
        // Must queue before restartServiceIfNeeded, because that method binds only when the list
        // is non-empty.
        addToProcessingList2(request);
        restartServiceIfNeeded();
    }

    /**
     * Queues the book's file for its cover art.
     */
    public void requestCover(Book book) {
        // A null processor means only the checkpoint handler and the registered listeners hear the
        // result.
        requestThumbnail(book, null);
    }

    public void bind() {
        LogAdapter.verbose("h", "bindService()");
        connection = new ThumbnailServiceConnection(this);
        Class serviceClass = ThumbnailService.class;
        Intent intent = new Intent();
        String className = serviceClass.getName();
        intent.setClassName(context.getPackageName(), className);
        // BIND_AUTO_CREATE starts the service if it is not running. On failure the connection is
        // cleared, so the next restartServiceIfNeeded call with queued work tries again.
        if (!this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            LogAdapter.warn("h", "Could not connect to thumbnail service.");
            this.service = null;
            if (this.connection != null) {
                this.connection.closed = true;
                this.connection = null;
            }

        }
    }

    public void notifyProcessed(ThumbnailTarget entry) {
        if (entry == null) {
            LogAdapter.warn("h", "Processed book is null. No further processing for notifications.");
            return;
        }

        if (entry instanceof BookThumbnailRequest) {
            BookThumbnailRequest mBook = (BookThumbnailRequest) entry;
            // servicePending is set true in the constructor and is never changed in this class, so
            // the checkpoint handler sees each book result before the processor and the listeners.
            if (servicePending)
                cache.processThumbnail(mBook);

            if (mBook.processor != null)
                mBook.processor.processThumbnail(mBook);

            // Listeners are called while holding the set's lock. Another thread that adds or
            // removes listeners waits until every listener has run.
            synchronized (this.listeners) {
                for (Object listener : this.listeners) {
                    ThumbnailProcessor processor = (ThumbnailProcessor) listener;
                    processor.processThumbnail(mBook);
                }
            }
        } else // send scan events to the checkpoint listeners
        {
            // Any entry that is not a book request must be a ScanEvent; otherwise the cast throws
            // ClassCastException.
            ScanEvent scanProc = (ScanEvent) entry;
            cache.onCheckpoint(scanProc);

            synchronized (this.listenerSet) {
                for (Object listner : this.listenerSet) {
                    CheckpointListener checkpointListener = (CheckpointListener) listner;
                    ((ScanCheckpointHandler) checkpointListener).onCheckpoint(scanProc);
                }
            }
        }
    }

    /**
     * Removes all pending entries from the thumbnail service queue and queues a scan-cancel event.
     */
    public void cancelProcessing() {
        synchronized (this.processingList) {
            LogAdapter.verbose("h", String.valueOf(new StringBuilder().append("cancelProcessingList(): removing ").append(this.processingList.size()).append(" items")));

            this.processingList.clear();
        }

        // Queue the cancel event for the service
        ScanEvent scanEvent = ScanEvent.SD_SCAN_CANCELED;
        // The cancel event is queued after the clear, so it survives it and is the only pending
        // entry unless another thread adds one in between.
        BookThumbnailServiceProvider.this.addToProcessingList2(scanEvent);

        restartServiceIfNeeded();
    }

    public void restartServiceIfNeeded() {
        synchronized (this.processingList) {
            // A non-null connection counts as bound or binding, so repeated calls start only one
            // bind, and an empty list never binds.
            if ((this.connection == null) && (this.processingList.size() > 0)) {
                LogAdapter.verbose("h", "(Re) Starting service...");
                bind();
            }
        }
    }

}
