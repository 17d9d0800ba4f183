package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.google.firebase.FirebaseApp;

import app.resources.ViewIds;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The shelf's multi-select puts a book into a new collection, renames it and takes the book out again, in collections.db. */
@RunWith(RobolectricTestRunner.class)
public class ShelfCollectionTest {

    @Test
    public void addToNewCollectionRenameAndRemove() throws Exception {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        // what the system's start-up provider does before the app runs
        FirebaseApp.initializeApp(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.startDatabases();

        Book book = new Book("Reader/kept.epub", 0);
        book.setTitle("Kept");
        book.setBook_state("new");
        assertTrue(BookDbOperation.getInstance().addBook(book));
        Set<Integer> keys = Collections.singleton(book.getPrimaryKey());

        ActionModeMultiSelectHandler handler = new ActionModeMultiSelectHandler();
        handler.setContext(Robolectric.setupActivity(AppCompatActivity.class));
        // the name typed into the create dialog
        handler.pendingCollectionName = "Holiday";
        handler.prepareCreateNewCollectionUIData(null, keys, "Holiday");
        handler.modifyCollectionDialog.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("Holiday", true, book);

        handler.handleRenameCollectionItemClick(null, "Holiday");
        ((EditText) handler.modifyCollectionDialog.alertDialog.findViewById(ViewIds.collectionNameInput)).setText("Trip");
        handler.modifyCollectionDialog.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CollectionDbOperation.getInstance().getCollection("Holiday"));
        assertTrue(CollectionDbOperation.getInstance().isBookInCollection("Trip", book));

        handler.prepareRemoveFromCollectionUIData(null, keys, "Trip", false);
        handler.removeAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("Trip", false, book);
    }

    private static void waitFor(String collection, boolean inCollection, Book book) throws Exception {
        for (int i = 0; i < 100 && CollectionDbOperation.getInstance().isBookInCollection(collection, book) != inCollection; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(inCollection, CollectionDbOperation.getInstance().isBookInCollection(collection, book));
    }
}
