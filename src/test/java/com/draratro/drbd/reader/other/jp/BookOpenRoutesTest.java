package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import app.library.ReadingActivityLauncher;
import app.resources.ViewIds;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.WebLoginActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;
import com.draratro.drbd.reader.service.CustomDownloadProgressNotification;
import com.draratro.drbd.reader.service.ReaderService;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import testsupport.EpubZip;
import testsupport.LibrarySetUp;

/**
 * Ways into the Router from outside the app: a book another app sends as content://, the "open book" tap on a
 * finished download's notification, and a store link a browser hands over; and the way out to a viewer app for a PDF.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookOpenRoutesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Another app's files as its provider offers them: a name and a size, no path on the device. */
  public static class OtherAppFiles extends ContentProvider {
    static File file;

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < row.length; i++) {
        row[i] = "_display_name".equals(projection[i]) ? file.getName() : "_size".equals(projection[i]) ? file.length() : null;
      }
      cursor.addRow(row);
      return cursor;
    }

    @Override public String getType(Uri uri) { return "application/epub+zip"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  static Intent resolved(Intent intent) {
    Application app = RuntimeEnvironment.getApplication();
    List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
    assertEquals(intent.toString(), 1, found.size());
    return intent.setClassName(app, found.get(0).activityInfo.name);
  }

  /**
   * Each test is a new process of the app: the reading screen an earlier test in this JVM left open (Robolectric never
   * destroys it) is not counted as still alive, which would stop the launcher from opening another book.
   */
  static void newProcess() {
    ReaderApplication.setReaderKitActivityCount(0);
  }

  static String title(Activity shown) {
    return ((Toolbar) shown.findViewById(ViewIds.toolBar)).getTitle().toString();
  }

  @Test
  public void aBookSentAsContentOpensInTheReader() throws Exception {
    AppStart.host();
    File sent = EpubZip.writeBook(tmp.newFile("sent.epub"), "A Sent Book", false);
    OtherAppFiles.file = sent;
    Robolectric.buildContentProvider(OtherAppFiles.class).create("org.example.files");
    Uri uri = Uri.parse("content://org.example.files/sent.epub");
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
      try {
        return new FileInputStream(sent);
      } catch (FileNotFoundException e) {
        throw new IllegalStateException(e);
      }
    });

    newProcess();
    Activity shown = new AppStart().run(resolved(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/epub+zip")), 30);
    assertEquals(ReaderKitActivity.class, shown.getClass());
    assertEquals("A Sent Book", title(shown));
  }

  @Test
  public void openBookOnADownloadNotificationOpensThatBook() throws Exception {
    AppStart.host();
    Application app = RuntimeEnvironment.getApplication();
    LibrarySetUp.startWorkManager(app);
    File book = new File(ReaderFileSystem.getReaderDownloadPath(app), "downloaded.epub");
    book.getParentFile().mkdirs();
    EpubZip.writeBook(book, "A Downloaded Book", false);
    // the notification of a finished download, as the reader service's download builds it
    CustomDownloadProgressNotification<Application> downloads = new CustomDownloadProgressNotification(ReaderService.class, app);
    Notification done = downloads.createCustomProgressNotification(7, "A Downloaded Book", "", 100);
    downloads.finishCustomProgressNotification(done, 7, "A Downloaded Book", "", book.getAbsolutePath());

    // the tap starts the reader itself, as a receiver or worker it reached may not
    assertTrue(shadowOf(done.contentIntent).isActivityIntent());
    done.contentIntent.send();
    Intent[] open = new Intent[1];
    LibrarySetUp.waitUntil(() -> (open[0] = shadowOf(app).getNextStartedActivity()) != null);
    assertNotNull("the tap asks for the book", open[0]);
    newProcess();
    Activity shown = new AppStart().run(open[0], 30);
    assertEquals(ReaderKitActivity.class, shown.getClass());
    assertEquals("A Downloaded Book", title(shown));
  }

  @Test
  public void aStoreSignInLinkFromABrowserReachesTheRouter() throws Exception {
    AppStart.host();
    // the store host of the region settings (assets/multi_region.xml)
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1:18080/login/app")).addCategory(Intent.CATEGORY_BROWSABLE);
    assertEquals(RouterActivity.class.getName(), resolved(link).getComponent().getClassName());

    AppStart user = new AppStart();
    user.run(link, 30);
    assertEquals(RouterActivity.class, user.shown.get(0).getClass());
    // signed out: the link leads to the sign-in screen
    assertTrue(user.shown.stream().anyMatch(a -> a instanceof WebLoginActivity));
  }

  @Test
  public void aPdfOnTheShelfOpensInAViewerAppThatMayReadIt() throws Exception {
    Application app = LibrarySetUp.startApp();
    File pdf = new File(ReaderFileSystem.getScopedReaderFolderPath(app), "manual.pdf");
    pdf.getParentFile().mkdirs();
    Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
        + "2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
    Book book = LibrarySetUp.addBook(pdf.getAbsolutePath(), "A Manual");
    // a PDF viewer app on the device
    ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
    IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
    pdfs.addCategory(Intent.CATEGORY_DEFAULT);
    pdfs.addDataType("application/pdf");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);

    newProcess();
    Activity shelf = Robolectric.setupActivity(AppCompatActivity.class);
    assertTrue(ReadingActivityLauncher.launchBookReadingActivity2(shelf, book, pdf.getAbsolutePath(), 0, false));
    Intent view = shadowOf(shelf).getNextStartedActivity();
    assertEquals("content", view.getData().getScheme());
    assertTrue("the viewer may read it", (view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // what the viewer asks of the URI first: the file's name and size
    try (Cursor file = app.getContentResolver().query(view.getData(), null, null, null, null)) {
      assertTrue(file.moveToFirst());
      assertEquals("manual.pdf", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertEquals(pdf.length(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
  }
}
