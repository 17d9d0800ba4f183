package app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;


import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;

import java.io.File;

import testsupport.EpubZip;

import org.junit.Test;
import testsupport.LibrarySetUp;
import com.draratro.drbd.reader.other.jp.AppStart;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The storage scan finds an EPUB in a folder and registers it in books.db with its title. */
@RunWith(RobolectricTestRunner.class)
public class SdScannerTest {

    @Test
    public void scanRegistersEpubWithItsTitle() throws Exception {
        Application app = LibrarySetUp.startApp();
        AppStart.bindServices(app);

        File folder = new File(app.getExternalFilesDirs(null)[0], "Reader/scan");
        folder.mkdirs();
        File epub = new File(folder, "scanned.epub");
        EpubZip.writeBook(epub, "A Book Found By The Scan", false);

        new SdScanner(app, folder.getAbsolutePath());

        Book book = null;
        for (int i = 0; i < 200 && book == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            book = BookDbOperation.getInstance().getBookByAbsolutePath(epub.getCanonicalPath());
        }
        assertNotNull("scanned book in books.db", book);
        assertEquals("A Book Found By The Scan", book.getTitle());
    }
}
