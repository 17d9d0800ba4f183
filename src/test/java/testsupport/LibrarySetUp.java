package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.impl.WorkManagerImpl;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelectHandler;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.LifecycleInitializer;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The library tests' common start: the app's databases on mounted storage, books, the multi-select handler on a screen. */
public final class LibrarySetUp {

    private LibrarySetUp() {
    }

    public static ReaderApp startApp() {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        // what the system's start-up provider does before the app runs
        FirebaseApp.initializeApp(app);
        // Set before the databases start, because they are kept on mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.startDatabases();
        return app;
    }

    /** WorkManager as a fresh process starts it: no instance kept from an earlier test's application. */
    public static void startWorkManager(Application app) throws ReflectiveOperationException {
        // the system names the app's main process after its package
        app.getApplicationInfo().processName = app.getPackageName();
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        // Clearing both the default instance and the delegate makes the next initialization create
        // a WorkManager for this application.
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
        LifecycleInitializer.init(app);
    }

    /** A side-loaded book on the device's own storage. */
    public static Book addBook(String storagePath, String title) {
        Book book = new Book(storagePath, 0);
        book.setTitle(title);
        book.setBook_state("new");
        // Fails the test if the database refuses the book.
        assertTrue(BookDbOperation.getInstance().addBook(book));
        return book;
    }

    public static ActionModeMultiSelectHandler handlerOnScreen() {
        ActionModeMultiSelectHandler handler = new ActionModeMultiSelectHandler();
        // The handler needs a live screen as its context; setupActivity takes the activity through
        // creation to resumed.
        handler.setContext(Robolectric.setupActivity(AppCompatActivity.class));
        return handler;
    }

    /** Lets the job's background thread and the screen's messages run until done, 5 s at most. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms, about 5 s. The loop returns without failing when time runs out, so
        // callers must assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
