package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;
import com.draratro.drbd.reader.service.ReaderService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.LibrarySetUp;

/** The upgrade of the books.db on the app's storage, run by the screen the router starts for it. */
@RunWith(RobolectricTestRunner.class)
public class ExtCardUpgradeTest {

    @Test
    public void rerunAfterAnInterruptedUpgradeKeepsTheBooks() throws Exception {
        ReaderApp app = LibrarySetUp.startApp();
        // the reader service answers the screen's bind with its real binder, as the system hands it over
        Intent bindReader = new Intent(app, ReaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindReader,
                new ComponentName(app, ReaderService.class),
                Robolectric.setupService(ReaderService.class).onBind(bindReader));
        File folder = new File(ReaderFileSystem.getReaderFolderPath(app));
        folder.mkdirs();
        // The library's handle on books.db is closed before the file is deleted and rebuilt, and
        // reopened by initExternalBookDB once the file is ready.
        ExternalBookDbOperation.getInstance().closeExternalBookDB();
        File dbFile = new File(folder, "books.db");
        dbFile.delete();
        // an older books.db whose upgrade stopped after books was renamed to tempdb and recreated empty
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        // tempdb holds the two books. The books table created below stays empty, as it was left
        // when the upgrade stopped.
        db.execSQL("CREATE TABLE tempdb (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, author TEXT, bookstate TEXT, content_owner TEXT)");
        db.execSQL("INSERT INTO tempdb (title, author, bookstate, content_owner) VALUES ('First Book', 'An Author', 'new', 'content_owner_external')");
        db.execSQL("INSERT INTO tempdb (title, author, bookstate, content_owner) VALUES ('Second Book', 'An Author', 'new', 'content_owner_external')");
        db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, author TEXT, bookstate TEXT, content_owner TEXT)");
        // Version 25 marks the file as the older schema that the upgrade starts from.
        db.setVersion(25);
        db.close();
        ExternalBookDbOperation.getInstance().initExternalBookDB(app);

        SDCardInsertActivity screen = Robolectric.setupActivity(SDCardInsertActivity.class);
        // The screen finishes when the upgrade is done. The library's handle is then closed so the
        // file can be opened and read directly.
        LibrarySetUp.waitUntil(screen::isFinishing);
        ExternalBookDbOperation.getInstance().closeExternalBookDB();

        db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = db.rawQuery("SELECT title FROM books ORDER BY title", null)) {
            // Both books that sat in tempdb must end up in books rather than being lost to the
            // empty table.
            assertEquals(2, rows.getCount());
        } finally {
            db.close();
        }
    }
}
