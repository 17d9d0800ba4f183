package com.draratro.drbd.tablet.reader.st.other.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.library.BookRegistrar;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.EpubZip;
import testsupport.LibrarySetUp;

/**
 * The summary view's four lists, asked of the provider through a ContentResolver as the system's
 * summary view asks: the books in the library's databases, read, added, bookmarked, highlighted.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryViewProviderTest {

    @Test
    public void listsComeFromTheLibrary() throws Exception {
        ReaderApp app = LibrarySetUp.startApp();
        // The first external files folder; books are registered from its Reader subfolder.
        File folder = new File(app.getExternalFilesDirs(null)[0], "Reader");
        folder.mkdirs();
        Book read = addToLibrary(app, new File(folder, "read.epub"), "Read Book");
        // A pause so the two books get different added times, which fixes the recently-added
        // order.
        Thread.sleep(10);
        Book added = addToLibrary(app, new File(folder, "added.epub"), "Added Book");
        // the first has been read: the reading screen saves its time on leaving
        read.setModifieddate(new Timestamp(System.currentTimeMillis()));
        BookDbOperation.getInstance().update(read, false);
        // Type 1 on the read book and type 2, with an end position, on the added one. The bookmark
        // list must show only the first book and the highlight list only the second.
        read.addMarkup(new Annotation("#epubcfi(/6/4!/4/2/1:0)\0".getBytes(StandardCharsets.UTF_8), 3, 1), false);
        added.addMarkup(new Annotation("#epubcfi(/6/4!/4/2/1:0)\0".getBytes(StandardCharsets.UTF_8),
                "#epubcfi(/6/4!/4/2/1:9)\0".getBytes(StandardCharsets.UTF_8), 3, 2), false);

        ContentResolver resolver = app.getContentResolver();
        // Only the book with a modified date is in the history. The recently-added list runs
        // newest first.
        assertEquals(Arrays.asList("Read Book"), titles(resolver, SummaryViewContentProvider.BOOK_HISTORY_URI));
        assertEquals(Arrays.asList("Added Book", "Read Book"), titles(resolver, SummaryViewContentProvider.BOOK_RECENTLY_URI));
        assertEquals(Arrays.asList("Read Book"), titles(resolver, SummaryViewContentProvider.BOOK_BOOKMARK_URI));
        assertEquals(Arrays.asList("Added Book"), titles(resolver, SummaryViewContentProvider.BOOK_HIGHLIGHT_URI));

        // a row opens its book at the markup, as RouterActivity takes a book from another app
        try (Cursor c = resolver.query(SummaryViewContentProvider.BOOK_BOOKMARK_URI, null, null, null, null)) {
            c.moveToPosition(0);
            Intent open = Intent.parseUri(c.getString(c.getColumnIndexOrThrow("intent")), Intent.URI_INTENT_SCHEME);
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(RouterActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(read.getAbsolutePath(app), open.getStringExtra("intent"));
            // The intent carries the primary key of the book's first type-1 markup, so the book
            // opens at that markup.
            assertEquals(read.getMarkupVector(1).get(0).getPrimaryKey(), open.getIntExtra("annotationID", -1));
            // Each row also carries a non-empty small thumbnail.
            assertTrue(c.getBlob(c.getColumnIndexOrThrow("thumb_s_data")).length > 0);
        }
    }

    /** A book file saved in the app's Reader folder, added to the library as the app adds one handed in by another app. */
    private static Book addToLibrary(ReaderApp app, File file, String title) throws Exception {
        EpubZip.writeBook(file, title, false);
        // Registered and looked up by the same canonical path, so both refer to the same row.
        assertTrue(BookRegistrar.register(app, file.getCanonicalPath()));
        return BookDbOperation.getInstance().getBookByAbsolutePath(file.getCanonicalPath());
    }

    private static List<String> titles(ContentResolver resolver, Uri uri) {
        List<String> titles = new ArrayList<String>();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            // moveToPosition returns false past the last row, which ends the loop. An empty cursor
            // gives an empty list.
            for (int i = 0; c.moveToPosition(i); i++) {
                titles.add(c.getString(c.getColumnIndexOrThrow("title")));
            }
        }
        return titles;
    }
}
