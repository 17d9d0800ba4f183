package readerutil;

import android.content.Context;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;

import app.resources.ResourceIds;

/**
 * Where the router sends a book opened from outside the library: the home screen's section
 * (its label, as HomeActivity reads the "opensection" extra) that holds the book.
 */
public final class ReaderNavigator {

    private ReaderNavigator() {
    }

    /**
     * The section label for the book at the path: comics, magazines, or books for any other
     * type; empty when the library has no such book (the home screen then stays as it is).
     */
    public static String getSectionFor(String contentPath) {
        Context context = ClientConfigMgr.getAppContext();
        if (context == null || contentPath == null) {
            return "";
        }
        // Looked up by absolute path; a path spelled another way finds no book and gives empty.
        Book book = BookDbOperation.getInstance().getBookByAbsolutePath(contentPath);
        if (book == null) {
            return "";
        }
        // Types are compared exactly, case included; a null or unknown type falls through to
        // books.
        String type = book.getBookType();
        if ("comic".equals(type)) {
            // Labels come from resources, so they follow the device language; the home screen has
            // to compare them with the same strings.
            return context.getString(ResourceIds.STR_COMICS);
        }
        if ("magazine".equals(type)) {
            return context.getString(ResourceIds.STR_MAGAZINES);
        }
        return context.getString(ResourceIds.STR_BOOKS);
    }
}
