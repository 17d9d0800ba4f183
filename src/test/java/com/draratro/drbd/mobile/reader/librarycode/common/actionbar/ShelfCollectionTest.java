package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;

import app.resources.ViewIds;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import testsupport.LibrarySetUp;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shelf's multi-select puts a book into a new collection, renames it and takes the book out again, in collections.db. */
@RunWith(RobolectricTestRunner.class)
public class ShelfCollectionTest {

    @Test
    public void addToNewCollectionRenameAndRemove() throws Exception {
        LibrarySetUp.startApp();
        Book book = LibrarySetUp.addBook("Reader/kept.epub", "Kept");
        Set<Integer> keys = Collections.singleton(book.getPrimaryKey());
        CollectionDbOperation collections = CollectionDbOperation.getInstance();

        // The handler has to be on screen, since its dialogs are shown and clicked.
        ActionModeMultiSelectHandler handler = LibrarySetUp.handlerOnScreen();
        // the name typed into the create dialog
        handler.pendingCollectionName = "Holiday";
        handler.prepareCreateNewCollectionUIData(null, keys, "Holiday");
        // The positive button creates the collection off the main thread, hence the wait.
        handler.modifyCollectionDialog.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibrarySetUp.waitUntil(() -> collections.isBookInCollection("Holiday", book));
        assertTrue(collections.isBookInCollection("Holiday", book));

        handler.handleRenameCollectionItemClick(null, "Holiday");
        ((EditText) handler.modifyCollectionDialog.alertDialog.findViewById(ViewIds.collectionNameInput)).setText("Trip");
        handler.modifyCollectionDialog.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Rename completes with main-looper work alone, so one idle is enough before checking.
        shadowOf(Looper.getMainLooper()).idle();
        // The old name is gone, and the book is now in the renamed collection.
        assertNull(collections.getCollection("Holiday"));
        assertTrue(collections.isBookInCollection("Trip", book));

        handler.prepareRemoveFromCollectionUIData(null, keys, "Trip", false);
        handler.removeAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal also finishes asynchronously, so the test waits for the book to leave.
        LibrarySetUp.waitUntil(() -> !collections.isBookInCollection("Trip", book));
        assertFalse(collections.isBookInCollection("Trip", book));
    }
}
