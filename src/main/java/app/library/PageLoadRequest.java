/*
 * Holds the inputs of one background bookmark scan: the reader, the book id, the expected page
 * count and the ThumbnailCache whose onPagesLoaded receives the result. All fields are fixed at
 * construction.
 */
package app.library;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class PageLoadRequest {

    /** Reader application */
    public final ReaderApp reader;
    /** Book id */
    public final String bookId;
    /** Page count */
    public final int pageCount;
    /** Callback */
    public final ThumbnailCache callback;

    public PageLoadRequest(ReaderApp reader, String bookId, int pageCount,
                    ThumbnailCache callback) {
        this.reader = reader;
        this.bookId = bookId;
        this.pageCount = pageCount;
        this.callback = callback;
    }
}
