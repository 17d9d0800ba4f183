/*
 * Two Robolectric tests of how books get into books.db and stay there. The first test prepares the
 * app by hand: Firebase, mounted external storage, the config context, the book database, and two
 * service binds answered by real binders. It then writes an EPUB into a folder, starts an
 * SdScanner on that folder and polls books.db until the book appears. The second test seeds
 * books.db with a row whose file was never written, plus a duplicate entry under the same book id
 * that points at a real copy. It then runs the sanity check and expects the row to point at the
 * copy.
 */
package app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.models.DuplicateBook;
import com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.ThumbnailService;

import java.io.File;

import testsupport.EpubZip;
import testsupport.LibrarySetUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.draratro.drbd.reader.service.ReaderService;
import com.google.firebase.FirebaseApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The storage scan finds an EPUB in a folder and registers it in books.db with its title. */
@RunWith(RobolectricTestRunner.class)
public class SdScannerTest {

    @Test
    public void scanRegistersEpubWithItsTitle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what the system's start-up provider does before the app runs
        FirebaseApp.initializeApp(app);
        // External storage is reported as mounted before anything that reads the storage state
        // runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The config manager gets its context before initBookDB runs, and the database is ready
        // before the scanner writes to it.
        ClientConfigMgr.setAppContext(app);
        BookDbOperation.getInstance().initBookDB(app);

        // the app's services answer binds with their real binders, as the system hands them over
        Intent bindReader = new Intent(app, ReaderService.class);
        // Binding with this intent now hands back the binder of a ReaderService created through
        // Robolectric, so the app's bind gets a live connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindReader,
                new ComponentName(app, ReaderService.class),
                Robolectric.setupService(ReaderService.class).onBind(bindReader));
        // This intent is built from package and class names; the registration applies to binds
        // whose intent matches it.
        Intent bind = new Intent().setClassName(app.getPackageName(), ThumbnailService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ThumbnailService.class),
                Robolectric.setupService(ThumbnailService.class).onBind(bind));

        // Index 0 of getExternalFilesDirs is the primary external files folder, and the scan
        // folder sits under it.
        File folder = new File(app.getExternalFilesDirs(null)[0], "Reader/scan");
        folder.mkdirs();
        File epub = new File(folder, "scanned.epub");
        EpubZip.writeBook(epub, "A Book Found By The Scan", false);

        // The constructor alone starts the scan, and no reference is kept, so the outcome is only
        // visible through books.db.
        new SdScanner(app, folder.getAbsolutePath());

        Book book = null;
        // The loop polls up to 200 times with 50 ms sleeps, about 10 seconds in all. Each round
        // drains the main looper so posted steps run, gives background threads time, then looks
        // the book up by the file's canonical path.
        for (int i = 0; i < 200 && book == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            book = BookDbOperation.getInstance().getBookByAbsolutePath(epub.getCanonicalPath());
        }
        assertNotNull("scanned book in books.db", book);
        // The expected title is the one EpubZip wrote into the book's metadata.
        assertEquals("A Book Found By The Scan", book.getTitle());
    }

    @Test
    public void sanityCheckMovesABookWhoseFileIsGoneToItsDuplicate() throws Exception {
        Application app = LibrarySetUp.startApp();
        File folder = new File(app.getExternalFilesDirs(null)[0], "Reader");
        folder.mkdirs();
        File copy = EpubZip.writeBook(new File(folder, "copy.epub"), "A Copied Book", false);
        // gone.epub is never written, so this row's file is missing when the check runs.
        Book book = LibrarySetUp.addBook(new File(folder, "gone.epub").getAbsolutePath(), "A Copied Book");
        // The book id ties this row to the duplicate entry added below, and update stores it in
        // books.db.
        book.setBookid("sku-1");
        BookDbOperation.getInstance().update(book, false);
        // the scan found the same book at a second path
        BookDbOperation.getInstance().addDuplicateBook(new DuplicateBook("sku-1", "Reader/copy.epub", 0));

        // The sanity check is expected to keep the row and repoint it at the duplicate's file
        // instead of dropping it.
        BookDbOperation.getInstance().performSanityCheck();

        Book kept = BookDbOperation.getInstance().getBookByID("sku-1");
        assertNotNull("the book stays in books.db", kept);
        // The duplicate was stored as the relative "Reader/copy.epub". getAbsolutePath(app)
        // resolves it against the app, and the result must equal the copy's full path.
        assertEquals(copy.getAbsolutePath(), kept.getAbsolutePath(app));
    }
}
