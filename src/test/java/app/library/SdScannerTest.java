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
import com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.ThumbnailService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testsupport.EpubZip;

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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ClientConfigMgr.setAppContext(app);
        BookDbOperation.getInstance().initBookDB(app);

        // the app's services answer binds with their real binders, as the system hands them over
        Intent bindReader = new Intent(app, ReaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindReader,
                new ComponentName(app, ReaderService.class),
                Robolectric.setupService(ReaderService.class).onBind(bindReader));
        Intent bind = new Intent().setClassName(app.getPackageName(), ThumbnailService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ThumbnailService.class),
                Robolectric.setupService(ThumbnailService.class).onBind(bind));

        File folder = new File(app.getExternalFilesDirs(null)[0], "Reader/scan");
        folder.mkdirs();
        File epub = new File(folder, "scanned.epub");
        writeEpub(epub, "A Book Found By The Scan");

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

    private static void writeEpub(File file, String title) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            EpubZip.putMimetype(zip);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>"
                    + "</container>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:identifier id=\"id\">urn:uuid:1b4e28ba-2fa1-11d2-883f-0016d3cca427</dc:identifier>"
                    + "<dc:title>" + title + "</dc:title><dc:language>ja</dc:language>"
                    + "<dc:creator>Test Author</dc:creator></metadata>"
                    + "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/></spine></package>");
            put(zip, "OEBPS/c1.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c1</title></head>"
                    + "<body><p>Text.</p></body></html>");
        }
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
