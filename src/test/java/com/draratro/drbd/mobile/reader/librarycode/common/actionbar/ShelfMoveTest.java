package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.RadioGroup;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;
import com.draratro.drbd.reader.other.jp.R;

import app.resources.ViewIds;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import testsupport.LibrarySetUp;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Moving a book to the memory card from the shelf's multi-select moves its file and its row's storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShelfMoveTest.DeviceWithMemoryCard.class)
public class ShelfMoveTest {

    /** The device: a memory card (with free space) holds the app's second external files folder. */
    @Implements(className = "android.app.ContextImpl")
    public static class DeviceWithMemoryCard extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The card folder sits two levels above the app's external files folder. It is created
            // here so it exists whenever the app lists the folders.
            File card = new File(getExternalFilesDir(type).getParentFile().getParentFile(), "card/files");
            card.mkdirs();
            // Index 0 stays the device's own storage. Index 1, the card, is storage id 1, which
            // the moved row is expected to carry.
            return new File[] { getExternalFilesDir(type), card };
        }
    }

    @Test
    public void moveToCardMovesFileAndRow() throws Exception {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        File cardRoot = app.getExternalFilesDirs(null)[1];
        // The card is mounted and given 1000 free blocks before the app starts, so the move finds
        // a mounted card with room.
        ShadowEnvironment.setExternalStorageState(cardRoot, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(cardRoot, 1000, 1000, 1000);
        LibrarySetUp.startApp();

        File file = new File(StorageUtil.getStoragePath(0, app), "Reader/moved.epub");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        Book book = LibrarySetUp.addBook("Reader/moved.epub", "Moved");
        String key = book.getPrimaryKey() + "";

        ActionModeMultiSelectHandler handler = LibrarySetUp.handlerOnScreen();
        handler.showConfirmMoveSelectedDialog(null, Collections.singleton(book.getPrimaryKey()));
        ((RadioGroup) handler.moveAlertDialog.findViewById(ViewIds.movelocation_radio_group)).check(R.id.movelocation_radio_external);
        // The radio choice just made picks the card as the target; confirming starts the move.
        handler.moveAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The move is not done when the click returns. The test waits for the row's storage id to
        // become 1 before it checks the paths.
        LibrarySetUp.waitUntil(() -> BookDbOperation.getInstance().getBookByPrimaryKey(key).getStorage_id() == 1);
        Book moved = BookDbOperation.getInstance().getBookByPrimaryKey(key);
        assertEquals(1, moved.getStorage_id());
        // The row's path now resolves against the card root instead of the device's own storage.
        assertEquals(new File(cardRoot, "Reader/moved.epub").getAbsolutePath(), moved.getAbsolutePath(app));
        assertTrue(new File(cardRoot, "Reader/moved.epub").isFile());
        assertFalse(file.exists());
    }
}
