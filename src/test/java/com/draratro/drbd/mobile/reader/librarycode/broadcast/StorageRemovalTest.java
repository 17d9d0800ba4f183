package com.draratro.drbd.mobile.reader.librarycode.broadcast;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.LibrarySetUp;

/** The system's unmount broadcast for the app's storage reaches the worker, which marks the purchased books on it not downloaded. */
@RunWith(RobolectricTestRunner.class)
public class StorageRemovalTest {

    @Test
    public void unmountMarksPurchasedBooksNotDownloaded() throws Exception {
        ReaderApp app = LibrarySetUp.startApp();
        // The removal work runs under WorkManager, so WorkManager must be started before the
        // broadcast.
        LibrarySetUp.startWorkManager(app);
        String card = ReaderFileSystem.getSdCardPath(app);
        Book bought = LibrarySetUp.addBook(card + "/Reader/bought.epub", "A Bought Book");
        // The owner value and the purchased flag make this a book the worker marks rather than
        // leaves alone.
        bought.setContent_owner("content_owner_entitlement");
        bought.setIs_purchased(true);
        BookDbOperation.getInstance().update(bought, false);

        Intent unmount = new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(new File(card)));
        // as the system delivers it: to each receiver whose manifest filter matches
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(unmount, 0)) {
            // Each matching receiver gets an explicit copy of the intent, so delivery doesn't rely
            // on implicit broadcasts reaching the manifest receivers.
            app.sendBroadcast(new Intent(unmount).setClassName(app, receiver.activityInfo.name));
        }

        String key = String.valueOf(bought.getPrimaryKey());
        // The worker runs asynchronously. An emptied storage path is the sign that it has finished
        // with this book.
        LibrarySetUp.waitUntil(() -> BookDbOperation.getInstance().getBookByPrimaryKey(key).getStorage_path().isEmpty());
        Book after = BookDbOperation.getInstance().getBookByPrimaryKey(key);
        assertEquals("download", after.getBook_state());
        assertEquals("", after.getStorage_path());
    }
}
