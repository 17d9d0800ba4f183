package com.draratro.drbd.reader.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;


import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.externalif.BookmarksIf;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.HandleBookmarks;

import common.SyncFinishedNotification;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import testsupport.LibrarySetUp;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.store.StoreServer;

/**
 * A markup pull through HandleBookmarks ends with the app's library callbacks, which tell the
 * database listener's observers (the open reader screen) that the sync has finished; the sync time
 * is saved in that book's row alone.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkPullNoticeTest {

    @Test
    public void pullTellsObserversTheSyncFinished() throws Exception {
        ReaderApp app = LibrarySetUp.startApp();
        StoreServer store = StoreClientSetUp.pointAppAtStore();
        // signed in: a token the store handed out, kept in the app's secured preferences
        store.tokens.put("token-pull-notice", "reader@example.org");
        // Same value as the token put in the store's table above, so the store knows the token the
        // requests carry.
        new ReaderStoreWebApiMarlin().putSecured("accessToken", "token-pull-notice");

        Book book = new Book("Reader/synced.epub", 0);
        book.setTitle("Synced");
        book.setBookid("book-pull-notice");
        book.setBook_state("new");
        assertTrue(BookDbOperation.getInstance().addBook(book));
        // A second book with no book id. Its row is read back after the pull and must still carry
        // its own title.
        Book other = new Book("Reader/other.epub", 0);
        other.setTitle("Other");
        other.setBook_state("new");
        assertTrue(BookDbOperation.getInstance().addBook(other));

        final LinkedBlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
        // Registered before the pull starts so a notice sent during the pull reaches the queue.
        DbListener.getInstance().registerObserver((observable, data) -> heard.add(data), 1);

        BookmarksIf pull = new BookmarksIf();
        pull.setBook(book);
        pull.setOpcode(0);
        ExternalTask task = new ExternalTask(2);
        task.setObj(pull);
        new HandleBookmarks(task);

        boolean finished = false;
        // Each poll waits up to 5 s and other notices are skipped. The loop ends at the first
        // SyncFinishedNotification, or after 5 s with no notice, which leaves finished false.
        for (Object data = heard.poll(5, TimeUnit.SECONDS); data != null && !finished; data = heard.poll(5, TimeUnit.SECONDS)) {
            finished = data instanceof SyncFinishedNotification;
        }
        assertTrue(finished);
        // the pull saved the feed's time as the book's sync time, in its own row only
        assertTrue(BookDbOperation.getInstance().getBookByPrimaryKey(book.getPrimaryKey() + "").getMarkup_Synctime().startsWith("20"));
        assertEquals("Other", BookDbOperation.getInstance().getBookByPrimaryKey(other.getPrimaryKey() + "").getTitle());
    }

    @Test
    public void pullStoresTheMarkupsAfterOneWithoutAPosition() throws Exception {
        LibrarySetUp.startApp();
        StoreServer store = StoreClientSetUp.pointAppAtStore();
        store.tokens.put("token-pull-skip", "reader@example.org");
        ReaderStoreWebApiMarlin api = new ReaderStoreWebApiMarlin();
        api.putSecured("accessToken", "token-pull-skip");
        // in the store: a bookmark kept with no position, then one with a position
        String start = Base64.encodeToString("#epubcfi(/6/4!/4/2/1:0)\0".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP);
        String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\"\n"
                + "xmlns:usr=\"http://api.readerstore.draratro.com/api/ns/v1/userInfo\"\n"
                + "xmlns:cat=\"http://api.readerstore.draratro.com/api/ns/v1/cat\">\n\n"
                + "<id>book-pull-skip</id>\n<title>Markups Create Request</title>\n"
                + "<entry>\n<id>bm-1</id>\n<updated>2026-01-02T03:04:05.000Z</updated>\n<title>No position</title>\n"
                + "<content type=\"text\"/>\n<usr:markupType>bookmark</usr:markupType>\n</entry>\n"
                + "<entry>\n<id>bm-2</id>\n<updated>2026-01-02T03:04:05.000Z</updated>\n<title>Chapter 1</title>\n"
                + "<content type=\"text\"/>\n<usr:markupType>bookmark</usr:markupType>\n"
                + "<usr:position owner=\"sony\" start=\"" + start + "\" end=\"\" percent=\"12\"/>\n</entry>\n</feed>";
        // Puts both markups in the store before the book exists on the device. A null reply fails
        // here rather than in the later checks.
        assertNotNull(api.callWebApi(0, "book-pull-skip", "", 100, 1, "POST", feed));

        Book book = new Book("Reader/skip.epub", 0);
        book.setTitle("Skip");
        book.setBookid("book-pull-skip");
        book.setBook_state("new");
        assertTrue(BookDbOperation.getInstance().addBook(book));
        final LinkedBlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
        DbListener.getInstance().registerObserver((observable, data) -> heard.add(data), 1);

        BookmarksIf pull = new BookmarksIf();
        pull.setBook(book);
        pull.setOpcode(0);
        ExternalTask task = new ExternalTask(2);
        task.setObj(pull);
        new HandleBookmarks(task);

        boolean finished = false;
        for (Object data = heard.poll(5, TimeUnit.SECONDS); data != null && !finished; data = heard.poll(5, TimeUnit.SECONDS)) {
            finished = data instanceof SyncFinishedNotification;
        }
        assertTrue(finished);
        // the bookmark after the one without a position is stored on the device
        ArrayList<Annotation> markups = book.getAllMarkupVector();
        // bm-1, which has no position, is not stored, yet the pull still stores bm-2 after it.
        assertEquals(1, markups.size());
        assertEquals("bm-2", markups.get(0).getBookmark_id());
    }

    @Test
    public void updateOfABookmarkWithoutCommentSendsNoNullText() throws Exception {
        LibrarySetUp.startApp();
        StoreServer store = StoreClientSetUp.pointAppAtStore();
        store.tokens.put("token-update-comment", "reader@example.org");
        new ReaderStoreWebApiMarlin().putSecured("accessToken", "token-update-comment");

        Book book = new Book("Reader/update.epub", 0);
        book.setTitle("Update");
        book.setAuthor("An Author");
        book.setBookid("book-update-comment");
        book.setBook_state("new");
        assertTrue(BookDbOperation.getInstance().addBook(book));
        // a bookmark without a comment, already synced once
        Annotation bookmark = new Annotation("epubcfi(/6/4!/4/2/1:0)\0".getBytes(StandardCharsets.UTF_8), 12, 1);
        bookmark.setBookmark_id("bm-3");
        bookmark.setBookmark_title("Chapter 1");
        bookmark.setUpdated_time(new Timestamp(System.currentTimeMillis()));

        BookmarksIf update = new BookmarksIf();
        update.setBook(book);
        update.setAnn(bookmark);
        update.setOpcode(2);
        ExternalTask task = new ExternalTask(2);
        task.setObj(update);
        new HandleBookmarks(task);

        // The store keeps markups by book id, then by bookmark id. If the update never reached it,
        // a lookup returns null and this line throws.
        String stored = store.markups.get("book-update-comment").get("bm-3").xml;
        assertTrue(stored, stored.contains("Chapter 1"));
        // A missing comment written out as text would show up as ">null<" inside an element. The
        // message prints the whole stored XML.
        assertFalse(stored, stored.contains(">null<"));
    }
}
