/*
 * Work item for the thumbnail service. It pairs a book with the thumbnail path, which starts null,
 * and an optional processor to notify.
 */
package app.library;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;

/**
 * Holds data related to thumbnail generation, processing from thumbnail service
 */
public final class BookThumbnailRequest implements ThumbnailTarget {
    public final Book book;
    public String thumbnailPath;
    public ThumbnailProcessor processor;

    public BookThumbnailRequest(Book book) {
        this.thumbnailPath = null;
        this.book = book;
    }

    /**
     * Prefixes the log text with (+) when both book and thumbnail path are set, and with (-)
     * otherwise.
     */
    public String describe() {
        return new StringBuilder().append(thumbnailPath != null && this.book != null ? "(+) " : "(-) ").append(this).toString();
    }

    public String toString() {
        if (this.book == null)
            return "(Book is NULL)";

        return new StringBuilder().append(this.book.getLogString()).append(" (thumbnail = {").append(this.thumbnailPath).append("})").toString();
    }
}
