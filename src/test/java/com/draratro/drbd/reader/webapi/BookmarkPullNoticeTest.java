package com.draratro.drbd.reader.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.externalif.BookmarksIf;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.HandleBookmarks;

import common.SyncFinishedNotification;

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
        // The token must also be in store.tokens, or the store treats the client as not signed in.
        new ReaderStoreWebApiMarlin().putSecured("accessToken", "token-pull-notice");

        Book book = new Book("Reader/synced.epub", 0);
        book.setTitle("Synced");
        book.setBookid("book-pull-notice");
        book.setBook_state("new");
        assertTrue(BookDbOperation.getInstance().addBook(book));
        // A second book with no book ID, used to check that the pull leaves other rows as they
        // were.
        Book other = new Book("Reader/other.epub", 0);
        other.setTitle("Other");
        other.setBook_state("new");
        assertTrue(BookDbOperation.getInstance().addBook(other));

        final LinkedBlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
        // Registered before the pull starts so no notice is missed; every notice's data is queued.
        DbListener.getInstance().registerObserver((observable, data) -> heard.add(data), 1);

        BookmarksIf pull = new BookmarksIf();
        pull.setBook(book);
        pull.setOpcode(0);
        ExternalTask task = new ExternalTask(2);
        task.setObj(pull);
        new HandleBookmarks(task);

        boolean finished = false;
        // Reads notices until a SyncFinishedNotification comes. If none arrives within 5 s, the
        // loop stops and finished stays false.
        for (Object data = heard.poll(5, TimeUnit.SECONDS); data != null && !finished; data = heard.poll(5, TimeUnit.SECONDS)) {
            finished = data instanceof SyncFinishedNotification;
        }
        assertTrue(finished);
        // the pull saved the feed's time as the book's sync time, in its own row only
        assertTrue(BookDbOperation.getInstance().getBookByPrimaryKey(book.getPrimaryKey() + "").getMarkup_Synctime().startsWith("20"));
        assertEquals("Other", BookDbOperation.getInstance().getBookByPrimaryKey(other.getPrimaryKey() + "").getTitle());
    }
}
