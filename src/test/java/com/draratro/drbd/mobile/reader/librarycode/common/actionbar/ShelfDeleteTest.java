package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.google.firebase.FirebaseApp;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Deleting a side-loaded book from the shelf's multi-select removes its row and its file. */
@RunWith(RobolectricTestRunner.class)
public class ShelfDeleteTest {

    @Test
    public void confirmedDeleteRemovesRowAndFile() throws Exception {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        // what the system's start-up provider does before the app runs
        FirebaseApp.initializeApp(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.startDatabases();

        File file = new File(StorageUtil.getStoragePath(0, app), "Reader/gone.epub");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        Book book = new Book("Reader/gone.epub", 0);
        book.setTitle("Gone");
        book.setBook_state("new");
        assertTrue(BookDbOperation.getInstance().addBook(book));
        String key = book.getPrimaryKey() + "";

        ActionModeMultiSelectHandler handler = new ActionModeMultiSelectHandler();
        handler.setContext(Robolectric.setupActivity(AppCompatActivity.class));
        handler.showConfirmDeleteSelectedDialog(null, Collections.singleton(book.getPrimaryKey()));
        handler.removeAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        for (int i = 0; i < 100 && BookDbOperation.getInstance().getBookByPrimaryKey(key) != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(BookDbOperation.getInstance().getBookByPrimaryKey(key));
        assertFalse(file.exists());
    }
}
