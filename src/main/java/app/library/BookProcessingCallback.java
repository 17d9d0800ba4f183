package app.library;

import app.callbacks.BookAddCallback;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * A class that  processes the book from the ThumbnailService {@link com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.ThumbnailService}
 * and send the call back to its creator
 */
public final class BookProcessingCallback implements ThumbnailProcessor {

    /**
     * Receives SUCCESS or STATUS_BOOK_PROCESSING_FAILED once per returned request.
     */
    public final BookAddCallback callback;

    public BookProcessingCallback(BookAddCallback book) {
        callback = book;
    }

    /**
     * Called when the book is returned by the ThumbnailService
     */
    @Override
    public void processThumbnail(BookThumbnailRequest entry) {
        LogAdapter.verbose("BookUtils", "processThumbnail callback from thumbnail service");
        // A null entry produces no callback at all.
        if (entry != null) {
            Book book = entry.book;

            if (book != null) {
                // Releases the book id tracked under "BookUtils" whether processing succeeded or
                // failed.
                IdTracker.INSTANCE.removeIds("BookUtils", new String[]{book.getBookid()});
            }

            String thumbnail = entry.thumbnailPath;
            // Success requires both a thumbnail path and a book; anything else reports a
            // processing failure.
            if (thumbnail != null && book != null) {
                BookUtils.notifyCallback(callback, BookStatus.SUCCESS);
            } else {
                BookUtils.notifyCallback(callback, BookStatus.STATUS_BOOK_PROCESSING_FAILED);
            }
        }
    }
}
