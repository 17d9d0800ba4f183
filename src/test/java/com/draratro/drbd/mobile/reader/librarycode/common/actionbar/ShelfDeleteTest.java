package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import testsupport.LibrarySetUp;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deleting a side-loaded book from the shelf's multi-select removes its row and its file. */
@RunWith(RobolectricTestRunner.class)
public class ShelfDeleteTest {

    @Test
    public void confirmedDeleteRemovesRowAndFile() throws Exception {
        ReaderApp app = LibrarySetUp.startApp();
        File file = new File(StorageUtil.getStoragePath(0, app), "Reader/gone.epub");
        file.getParentFile().mkdirs();
        // An empty file is enough; it must exist beforehand so the final check shows that the
        // delete removed it.
        new FileOutputStream(file).close();
        Book book = LibrarySetUp.addBook("Reader/gone.epub", "Gone");
        // The row lookups below take the primary key as a string.
        String key = book.getPrimaryKey() + "";

        ActionModeMultiSelectHandler handler = LibrarySetUp.handlerOnScreen();
        handler.showConfirmDeleteSelectedDialog(null, Collections.singleton(book.getPrimaryKey()));
        handler.removeAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is not done when the click returns. The test waits for the row to go before
        // it checks the row and the file.
        LibrarySetUp.waitUntil(() -> BookDbOperation.getInstance().getBookByPrimaryKey(key) == null);

        assertNull(BookDbOperation.getInstance().getBookByPrimaryKey(key));
        assertFalse(file.exists());
    }
}
