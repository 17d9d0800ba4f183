package com.draratro.drbd.mobile.reader.librarycode.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.LibrarySetUp;

/** The upgrade step that links each thumbnail row of an older version to its book's row in books.db. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailLinkTest {

    @Test
    public void aRowKnownOnlyByItsEntitlementIdIsLinkedToItsBook() throws Exception {
        LibrarySetUp.startApp();
        Book book = LibrarySetUp.addBook("Reader/bought.epub", "A Bought Book");
        book.setEntitlement_book_id("ent-1");
        BookDbOperation.getInstance().update(book, false);
        // a row as an older version stored it: no book id, sony id or path yet
        ContentValues old = new ContentValues();
        old.put("entitlement_id", "ent-1");
        long row = ThumbnailDbOperation.getInstance().database.insert("thumbnails", null, old);

        ThumbnailDbOperation.getInstance().updateThumbnailDb_addBookDbId();

        try (Cursor c = ThumbnailDbOperation.getInstance().database.rawQuery(
                "SELECT books_db_id FROM thumbnails WHERE _id = ?", new String[] {String.valueOf(row)})) {
            c.moveToFirst();
            assertEquals(book.getPrimaryKey(), c.getInt(0));
        }
    }
}
