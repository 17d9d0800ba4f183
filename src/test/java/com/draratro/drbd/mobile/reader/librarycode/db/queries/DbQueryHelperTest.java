package com.draratro.drbd.mobile.reader.librarycode.db.queries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.LibrarySetUp;

/** The library's lists as the shelf asks for them. */
@RunWith(RobolectricTestRunner.class)
public class DbQueryHelperTest {

    @Test
    public void noPublisherGroupOfBooksListsOnlyBooks() {
        LibrarySetUp.startApp();
        addBook("Reader/plain.epub", "A Book", "book");
        // The comic gets the same stored publisher as the book, so only the section filter can
        // keep it out of the list.
        addBook("Reader/strip.epub", "A Comic", "comic");

        // the Books shelf grouped by publisher, opening the group of books without a publisher
        List<String> titles = new ArrayList<String>();
        try (Cursor c = DbQueryHelper.getLibrarySectionQuery(DbQueryHelper.SEC_BOOKS, DbQueryHelper.SORT_SEARCH,
                "publisher", "", DbQueryHelper.SORT_ALPHABETICAL, true, ActionBarConstants.ContentSourceEnum.ALL,
                null, false, false)) {
            // moveToPosition returns false past the last row, which ends the loop.
            for (int i = 0; c.moveToPosition(i); i++) {
                titles.add(c.getString(c.getColumnIndexOrThrow("title")));
            }
        }
        // Only the book: the comic falls in the same publisher group but lies outside the Books
        // section.
        assertEquals(Arrays.asList("A Book"), titles);
    }

    /** A side-loaded book on the shelf whose file names no publisher, stored as a book built from its metadata is. */
    private static void addBook(String storagePath, String title, String type) {
        Book book = new Book(storagePath, 0);
        book.setTitle(title);
        book.setBook_state("new");
        book.setBookType(type);
        // Both shelf books are stored with this same publisher value, which puts them in one
        // group.
        book.setPublisher("...");
        book.setDisplayStatus(true);
        assertTrue(BookDbOperation.getInstance().addBook(book));
    }
}
