/*
 * Runs a one-time migration of the reader's book database on a worker thread while a progress
 * dialog shows its status. onCreate shows the dialog and then calls tryUpgrade. tryUpgrade uses
 * the version stored in ClientConfigMgr to choose which steps run: it moves annotation data,
 * cleans up rows, rebuilds the books and duplicates tables, and refills the external books
 * database. If the migration throws, a recovery path copies the old database to recovery.db,
 * creates an empty books.db, re-adds each book from its stored path and copies saved fields back.
 * Progress updates go through mainHandler so the dialog is changed on the main thread. The upgrade
 * flag is cleared and the activity finishes with RESULT_OK whatever the outcome.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookColumns;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecoveryBook;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.views.CustomProgressDialog;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.storage.ContentFileManager;

import app.library.BookUtils;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

public class UpgradeActivity extends SonyActivity{
    /**
     * initProgressBar creates this on the main thread before tryUpgrade starts the worker, so it
     * is set before any posted update runs. The worker also passes it to moveThumbNails,
     * fixBookPaths and fixPositionFormat.
     */
    public CustomProgressDialog progressDialog = null;

    /**
     * Bound to the main looper, so runnables posted from the worker thread update the dialog on
     * the UI thread, in the order they were posted.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads every row of the books table in recovery.db into RecoveryBook objects. If the file
     * does not exist, the result is an empty list. A query or row error is logged, and the rows
     * read before it are still returned.
     */
    private ArrayList<RecoveryBook> getRecoveryBooks() {
        ArrayList<RecoveryBook> resultList = new ArrayList<RecoveryBook>();

        File recoveryDBfile = new File(ReaderFileSystem.getReaderFolderPath(getApplicationContext()),
                "recovery.db");
        if (recoveryDBfile.exists()) {
            Cursor cursor = null;
            SQLiteDatabase recoveryDB = SQLiteDatabase.openOrCreateDatabase(recoveryDBfile, null);
            try {
                try {
                    cursor = recoveryDB.rawQuery("select * from books;",
                            null);
                    // moveToFirst returns false on an empty table, which leaves the list empty.
                    // The do-while reads the first row before advancing the cursor.
                    if (cursor.moveToFirst()) {
                        do {
                            resultList.add(new RecoveryBook(cursor));
                        }
                        while (cursor.moveToNext());
                    }
                }
                catch (Exception ex) {
                    LogAdapter.error(UpgradeActivity.class.getSimpleName(),
                            "Error in getRecoveryBooks() " + ex.getMessage());
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return resultList;
    }

    /**
     * Called from onCreate before tryUpgrade, so the dialog exists before the worker thread posts
     * its first update.
     */
    private void initProgressBar() {
        this.progressDialog = new CustomProgressDialog(this,
                getString(ResourceIds.STR_READER), getString(ResourceIds.STR_READER_UPGRADING));
        progressDialog.show();
    }



    /**
     * For each book now in the rebuilt database, finds the recovery record whose path matches the
     * book's storage path and copies its saved values into the book. Books without a match are
     * left as added. This only makes sense after the books have been re-added from the recovery
     * list.
     */
    private void recoverData(ArrayList<RecoveryBook> recoveryBooks) {
        ArrayList<Book> books = BookDbOperation.getInstance().getAll();
        for (Book bk : books) {
            RecoveryBook rbk = RecoveryBook.findByPath(recoveryBooks, bk.getStorage_path());
            if (rbk != null)
                RecoveryBook.recoverToBook(bk, rbk);
        }
    }

    /**
     * Passes every book in the books database to updateOrAdd, so the external books.db, which was
     * recreated empty during the upgrade, gets one entry per book.
     */
    private void syncExternalDB(boolean bClean) {
        ArrayList<Book> books = BookDbOperation.getInstance().getAll();
        for (Book bk : books) {
            ExternalBookDbOperation.getInstance().updateOrAdd(bk);
        }
    }

    /**
     * All database and file work runs on a new thread, so the UI thread stays free to redraw the
     * progress dialog from posted updates.
     */
    private void tryUpgrade() {
        new Thread(new Runnable() {
            public void run() {
                // Stays 26 when no upgrade is needed. The recovery path's check oldVersion <= 24
                // is then false, so cleanSync stays false.
                int oldVersion = 26;
                // True only while the original books table lives under the name tempdb, from the
                // rename at 272 until tempdb is dropped at 298. Recovery uses it to put the
                // original rows back.
                boolean booksRenamed = false;
                try {
                    // Set by either catch block below and checked only after the finally block has
                    // turned journaling back on.
                    boolean upgradeFailed = false;
                    try {
                        updateProgressBar(0, null);

                        // Journaling is off for the whole migration and is switched back on in the
                        // finally block, whether the migration succeeds or fails.
                        BookDbOperation.getInstance().setJournalingMode("UpgradeActivity", false);

                        // When the flag is not set, every migration step is skipped and the dialog
                        // goes straight to 100%.
                        if (ClientConfigMgr.getInstance().getNeedsUpgrade()) {
                            oldVersion = ClientConfigMgr.getInstance().getDBUpgradeFromVersion();
                            int newVersion = 26;

                            // A corrupt or unupgraded C3.0 db may still carry the C2.x schema; upgrade it fully
                            List<String> currentCols = BookDbOperation.getInstance().getColumnNames("books");
                            // Example: the stored version is 15 but the books table still has a
                            // frontcover column. oldVersion becomes 13, so the pre-15 branch runs:
                            // thumbnails are moved, frontcover is blanked and the row fixes are
                            // applied.
                            if (oldVersion == 15  && currentCols.contains("frontcover")) {
                                LogAdapter.debug(UpgradeActivity.class.getSimpleName(),
                                        "Found corrupt/unupgraded C3.0 db with C2.x schema. Doing full upgrade, setting oldVersion to 13");

                                oldVersion = 13;
                            }
                            // Actually doing an upgrade
                            LogAdapter.debug(UpgradeActivity.class.getSimpleName(), "Performing upgrade, old/new versions: " +
                                    oldVersion + "/" + newVersion);
                            updateProgressBar(1, getString(ResourceIds.STR_READER_UPGRADING));

                            // The folder watcher is stopped while books.db is deleted and
                            // recreated and the annotation files are moved. It is restarted at
                            // 165.
                            ReaderApp.instance.stopFolderWatcher();
                            // Close the external books.db, then delete and recreate it.
                            ExternalBookDbOperation.getInstance().closeExternalBookDB();
                            // The external books.db is deleted and recreated empty. syncExternalDB
                            // refills it later, which is why both external DB flags can be cleared
                            // here.
                            ContentFileManager.deleteFile(
                                    new File(ReaderFileSystem.getReaderFolderPath(getApplicationContext()),
                                            "books.db").getAbsolutePath());
                            ExternalBookDbOperation.getInstance().initExternalBookDB(UpgradeActivity.this);
                            ClientConfigMgr.getInstance().setNeedsExtDBUpgrade(false);
                            ClientConfigMgr.getInstance().setNeedsExtDBSync(false);
                            File extdbAnno = new File (ReaderFileSystem.getReaderFolderPath(getApplicationContext()), "annotations.db");
                            File oldAnnoDbFile = getDatabasePath("annos.db");

                            // Versions before 20 kept annotations in the internal annos.db;
                            // move it to the external annotations.db.
                            if (oldVersion < 20) {
                                AnnotationDbOperation.getInstance().closeAnnotationDB();

                                if (oldAnnoDbFile.exists()) {
                                    if (extdbAnno.exists()) {
                                        ContentFileManager.deleteFile( extdbAnno.getAbsolutePath() );
                                    }
                                    LogAdapter.debug(UpgradeActivity.class.getSimpleName(),
                                            "Copying annotations.db from internal to external");
                                    ContentFileManager.copyFile(oldAnnoDbFile, extdbAnno);
                                    ContentFileManager.deleteFile(oldAnnoDbFile.getAbsolutePath());
                                }

                                AnnotationDbOperation.getInstance().initAnnotationDB(UpgradeActivity.this);
                            } else {
                                ContentFileManager.deleteFile( oldAnnoDbFile.getAbsolutePath() );
                            }

                            ReaderApp.instance.startFolderWatcher();

                            // Clears any tempdb left by an earlier run. ALTER TABLE ... RENAME TO
                            // tempdb at 272 fails if a table with that name already exists.
                            BookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS tempdb");

                            // Upgrading from versions before 15
                            if (oldVersion < 15) {
                                updateProgressBar(3, getString(ResourceIds.STR_READER_UPGRADING));
                                // A failure while moving thumbnails or blanking covers is only
                                // logged. The rest of the pre-15 migration still runs.
                                try {
                                    BookDbOperation.getInstance().moveThumbNails(
                                            UpgradeActivity.this, progressDialog, getString(ResourceIds.STR_READER_UPGRADING) + " ( %d )");
                                    updateProgressBar(20, getString(ResourceIds.STR_READER_UPGRADING));
                                    // Blank out the front cover data
                                    BookDbOperation.getInstance().runExecSql("UPDATE books SET frontcover='' ;");
                                } catch (Exception ex) {
                                    LogAdapter.error(UpgradeActivity.class.getSimpleName(), "Thumbnail Import failed, continuing " + ex.getMessage(), ex);
                                }

                                int totalProgress = 25;
                                updateProgressBar(totalProgress, getString(ResourceIds.STR_READER_UPGRADING));
                                // VACUUM reclaims the space freed by blanking frontcover. SQLite
                                // cannot VACUUM inside a transaction, so this has to run before
                                // startTransaction.
                                BookDbOperation.getInstance().runExecSql("VACUUM;");

                                totalProgress += 5;
                                updateProgressBar(totalProgress, getString(ResourceIds.STR_READER_UPGRADING));

                                try {
                                    // All row fixes up to setTransactionSuccessfull are committed
                                    // together. If any of them throws, endTransaction runs without
                                    // the success mark, so the fixes are rolled back. The rethrown
                                    // exception reaches the outer catch and starts recovery.
                                    BookDbOperation.getInstance().startTransaction();
                                    // Fix all records where created == modified, to modified = 0
                                    String execStr = String.format("UPDATE %s SET modified=%d where created=modified",
                                            "books", 0L);
                                    BookDbOperation.getInstance().runExecSql(execStr);
                                    totalProgress += 5;
                                    updateProgressBar(totalProgress, null);


                                    // Fix store books that have been marked 'archived' into 'download'
                                    BookDbOperation.getInstance().runExecSql(
                                            "UPDATE books SET bookstate='download' , extstorage='' where " +
                                                    "bookstate='archived'");
                                    totalProgress += 5;
                                    updateProgressBar(totalProgress, null);

                                    // fix store books still in "downloadingprogress" to "download"
                                    BookDbOperation.getInstance().runExecSql(
                                            "UPDATE books SET bookstate='download' where " +
                                                    "bookstate='downloadingprogress'");
                                    totalProgress += 5;
                                    updateProgressBar(totalProgress, null);

                                    // Mark all rows sharing a bookid with an entitlement row as purchased entitlements
                                    BookDbOperation.getInstance().runExecSql(
                                            "UPDATE books set purchasedcontent='1' , content_owner='" +
                                                    "content_owner_entitlement" +
                                                    "' where bookid in (select distinct bookid from books where content_owner='" +
                                                    "content_owner_entitlement" + "')");
                                    totalProgress += 5;
                                    updateProgressBar(totalProgress, null);

                                    // Delete duplicate entitlement rows, keeping the lowest _id per bookid
                                    BookDbOperation.getInstance().runExecSql("DELETE FROM books WHERE _id IN ( SELECT _id FROM books LEFT OUTER JOIN ( SELECT MIN(_id) AS newid FROM books WHERE content_owner = 'content_owner_entitlement' GROUP BY bookid ) AS keeprows ON books._id = keeprows.newid WHERE keeprows.newid IS NULL AND books.content_owner = 'content_owner_entitlement' )");
                                    totalProgress += 10;
                                    updateProgressBar(totalProgress, null);

                                    // Clear the bookid of external books
                                    BookDbOperation.getInstance().runExecSql(
                                            "UPDATE books SET bookid='' where content_owner='" +
                                                    "content_owner_external" +
                                                    "'");
                                    totalProgress += 5;
                                    updateProgressBar(totalProgress, null);

                                    // Fix null values for author, publisher, sort_title.
                                    String updateNullTypesSql;
                                    String[] nullTypes = { "author", "publisher", "sort_title" };
                                    // Replaces NULL with an empty string in author, publisher and
                                    // sort_title in turn, adding one to the progress after each
                                    // column.
                                    for (String nullType : nullTypes) {
                                        updateNullTypesSql = "UPDATE books SET " + nullType + "='' " +
                                                "where " + nullType + " IS NULL";
                                        BookDbOperation.getInstance().runExecSql(updateNullTypesSql);
                                        ++totalProgress;
                                        updateProgressBar(totalProgress, null);
                                    }

                                    BookDbOperation.getInstance().setTransactionSuccessfull();
                                } catch (Exception ex) {
                                    LogAdapter.error(UpgradeActivity.class.getSimpleName(), "DB C1 migrate failed: rolling back" + ex.getMessage(), ex);
                                    throw new Exception("DB C1 Migration failed");
                                } finally {
                                    BookDbOperation.getInstance().endTransaction();
                                }
                            } else {
                                // Versions 15 and above only get the entitlement duplicate delete.
                                // Its failure is logged and the upgrade goes on.
                                try {
                                    BookDbOperation.getInstance().runExecSql("DELETE FROM books WHERE _id IN ( SELECT _id FROM books LEFT OUTER JOIN ( SELECT MIN(_id) AS newid FROM books WHERE content_owner = 'content_owner_entitlement' GROUP BY bookid ) AS keeprows ON books._id = keeprows.newid WHERE keeprows.newid IS NULL AND books.content_owner = 'content_owner_entitlement' )");
                                } catch (Exception ex) {
                                    LogAdapter.error(UpgradeActivity.class.getSimpleName(), "removing duplicates failed: Exception", ex);
                                }
                            }

                            // Runs only for versions 15, 16 and 17. Versions below 15 moved
                            // thumbnails in the branch above.
                            if (15 <= oldVersion && oldVersion < 18) {
                                LogAdapter.verbose(UpgradeActivity.class.getSimpleName(),
                                        "calling moveThumbnailsToDisk: 15 <= " + oldVersion + " < 18");
                                ThumbnailDbOperation.getInstance().moveThumbnailsToDisk();
                            }

                            // Rebuild the books table with the current schema, keeping the columns both schemas share
                            updateProgressBar(75, getString(ResourceIds.STR_READER_UPGRADING));
                            // The old column list is read before the rename, because after the
                            // rename books names the new table. A null list is logged as such
                            // rather than failing on size.
                            List<String> oldCols = BookDbOperation.getInstance().getColumnNames("books");
                            LogAdapter.error(UpgradeActivity.class.getSimpleName(),
                                    "UPGRADE cols -> " + (oldCols == null ? "cols is null" : oldCols.size()));
                            BookDbOperation.getInstance().runExecSql("ALTER TABLE books RENAME TO tempdb");
                            booksRenamed = true;
                            updateProgressBar(77, null);
                            BookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS books");
                            // The retained names come from BookColumns.columnNames, not from this
                            // statement. Each of those names has to be a column here, or the
                            // INSERT below fails.
                            BookDbOperation.getInstance().runExecSql("CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT COLLATE LOCALIZED NOT NULL,sort_title TEXT COLLATE LOCALIZED,author TEXT,sort_author TEXT COLLATE LOCALIZED,created INTEGER,modified INTEGER,bookid TEXT COLLATE NOCASE,currentpos BLOB,readlevel INTEGER,shortdesc TEXT,bookstate TEXT,contenturl TEXT,thumbnailurl TEXT,webdetail TEXT,webrelated TEXT,webstreaming TEXT,networkpos BLOB,extstorage TEXT,entitlementbookid TEXT,store_id TEXT,purchasetime TEXT,readingtime INTEGER,readingdevicename TEXT,favourite TEXT,markup_synctime TEXT,purchasedcontent TEXT,filesize TEXT,filelastmodified TEXT,displaystatus INTEGER DEFAULT 1,user_prefs INTEGER,book_type TEXT,content_owner TEXT,epubversion TEXT,sync_id TEXT,format TEXT,sonypublicationNameID TEXT,prismpublicationName TEXT,publisher TEXT DEFAULT '...',sony_episodeSortKey TEXT COLLATE LOCALIZED,title_sorter TEXT,author_sorter TEXT,publication_sorter TEXT,language TEXT,genre TEXT DEFAULT '',genre_sorter TEXT,accrual_method TEXT DEFAULT '',enhanced_content TEXT DEFAULT '',distributionperiod_start TEXT,distributionperiod_end TEXT,readingperiod_start TEXT,readingperiod_end TEXT,authors_all TEXT,authors_all_sorter TEXT,awards_all TEXT,storage_id INTEGER DEFAULT 0,last_image_p TEXT,last_image_l TEXT,media_status TEXT,plice_include_tax TEXT,complete_flag TEXT);");
                            updateProgressBar(80, null);
                            List<String> newCols = Arrays.asList(BookColumns.columnNames);
                            LogAdapter.error(UpgradeActivity.class.getSimpleName(), "UPGRADE newCols -> " + newCols.size());
                            if (oldCols != null && !oldCols.isEmpty()) {
                                LogAdapter.error(UpgradeActivity.class.getSimpleName(),
                                        "UPGRADE: old columns: " + oldCols.size() + ", new columns: " + newCols.size());
                                // retainAll filters oldCols in place, keeping its own order. Old
                                // columns missing from the new schema, such as frontcover, are
                                // left out of the copy. If the old list was null or empty, no rows
                                // are copied into the new table.
                                oldCols.retainAll(newCols);
                                String cols = TextUtils.join(",", oldCols);
                                BookDbOperation.getInstance().runExecSql("INSERT INTO books (" + cols + ") SELECT " + cols + " from tempdb");
                            }

                            // Rebuilt the same way as books, but every old column is copied
                            // without filtering. If there is no duplicates table, an empty one is
                            // created.
                            List<String> dupCols = BookDbOperation.getInstance().getColumnNames("duplicates");
                            if (dupCols != null && !dupCols.isEmpty()) {
                                BookDbOperation.getInstance().runExecSql("ALTER TABLE duplicates RENAME TO tempdupdb");
                                BookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS duplicates");
                                BookDbOperation.getInstance().runExecSql("CREATE TABLE IF NOT EXISTS duplicates (sonyid TEXT COLLATE NOCASE,path TEXT,storage_id INTEGER DEFAULT 0);");
                                String cols = TextUtils.join(",", dupCols);
                                BookDbOperation.getInstance().runExecSql("INSERT INTO duplicates (" + cols + ") SELECT " + cols + " from tempdupdb");
                            } else {
                                BookDbOperation.getInstance().runExecSql("CREATE TABLE IF NOT EXISTS duplicates (sonyid TEXT COLLATE NOCASE,path TEXT,storage_id INTEGER DEFAULT 0);");
                            }
                            // From here the original rows no longer exist under tempdb, so the
                            // flag is cleared and recovery will not try to rename tempdb back.
                            BookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS tempdb");
                            booksRenamed = false;
                            BookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS tempdupdb");
                            // Takes the dialog and a format with %d, so it can show its own count
                            // on the same dialog.
                            BookDbOperation.getInstance().fixBookPaths(UpgradeActivity.this, progressDialog,
                                    getString(ResourceIds.STR_READER_UPGRADING) + " ( %d )");

                            if (oldVersion < 18) {
                                AnnotationDbOperation.getInstance().fixPositionFormat(UpgradeActivity.this, progressDialog,
                                        getString(ResourceIds.STR_READER_UPGRADING) + " ( %d )");
                            }
                            // Refills the external books.db that was recreated empty near the
                            // start of the upgrade.
                            syncExternalDB(oldVersion <= 24);
                            if (oldVersion < 15) {
                                updateProgressBar(90, getString(ResourceIds.STR_READER_UPGRADING));
                                CollectionDbOperation.getInstance().importFavoritesIntoCollection();
                            }
                            // Before 22, the entitlement sync time is cleared and full updates are
                            // requested, so the next sync fetches everything.
                            if (oldVersion < 22) {
                                LogAdapter.debug(UpgradeActivity.class.getSimpleName(),
                                        "Clearing last sync time to check for format changes by doing full sync");
                                ClientConfigMgr.setEntitlementFullUpdates(true);
                                ClientConfigMgr.setEntitlementSyncTime("");
                            }
                            // These four updates run for every stored version once an upgrade is
                            // flagged, after the books table has been rebuilt.
                            AnnotationDbOperation.getInstance().updateAnnotationDb_addBookDbId();
                            CollectionDbOperation.getInstance().updateCollectionDb_addBookDbId();
                            ThumbnailDbOperation.getInstance().updateThumbnailDb_addBookDbId();
                            AnnotationDbOperation.getInstance().updateAnnotationDb_fixEpubCfiPrefix();
                        }

                        // The 2-second pause keeps the done message on screen before the finally
                        // block dismisses the dialog.
                        updateProgressBar(100, getString(ResourceIds.STR_READER_UPGRADING_DONE));
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    } catch (SQLiteDiskIOException ex) {
                        LogAdapter.error(UpgradeActivity.class.getSimpleName(), "Not enough space error " + ex.getMessage(), ex);
                        upgradeFailed = true;
                    } catch ( Exception ex) {
                        LogAdapter.error(UpgradeActivity.class.getSimpleName(), "Exception: " + ex.getMessage(), ex);
                        upgradeFailed = true;
                    } finally {
                        BookDbOperation.getInstance().setJournalingMode("UpgradeActivity", true);
                    }

                    if (upgradeFailed) {
                        LogAdapter.error(UpgradeActivity.class.getSimpleName(), "UPGRADE RECOVERY STARTED");
                        // Recovery progress goes 5, 10, 15, 20, 25 and 30, then 70 and 100.
                        final int currentProgress = 5;
                        ClientConfigMgr.getInstance().setNeedsExtDBUpgrade(false);
                        ClientConfigMgr.getInstance().setNeedsExtDBSync(false);
                        updateProgressBar(currentProgress, "Upgrade Failed, Recovering...");
                        File recoveryDBFile = new File(ReaderFileSystem.getReaderFolderPath(getApplicationContext()), "recovery.db");

                        File oldDBFile = getDatabasePath("books.db");
                        // A failed recovery keeps its copy of the old database
                        boolean keepRecoveryFile = false;
                        try {
                            // The failure happened between the rename and the drop, so books may
                            // be the new table with no rows or only some of them. Dropping it and
                            // renaming tempdb back lets the copy at 368 hold the original rows.
                            if (booksRenamed) {
                                // Put the original rows back under the books name before the copy
                                BookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS books");
                                BookDbOperation.getInstance().runExecSql("ALTER TABLE tempdb RENAME TO books");
                            }
                            //clean thumbnails in DB
                            String execStr = "UPDATE books SET frontcover='' ;";
                            try {
                                BookDbOperation.getInstance().runExecSql(execStr);
                                BookDbOperation.getInstance().runExecSql("VACUUM;");
                            } catch (Exception ex1) {
                                LogAdapter.error(UpgradeActivity.class.getSimpleName(), "Exception: " + ex1.getMessage());
                            }
                            updateProgressBar(currentProgress + 5, "Upgrade Failed, Recovering");
                            //copy old database
                            ContentFileManager.copyFile(oldDBFile, recoveryDBFile);
                            updateProgressBar(currentProgress + 10, "Upgrade Failed, Recovering");

                            //delete the old database
                            ClientConfigMgr.getAppContext().deleteDatabase("books.db");
                            updateProgressBar(currentProgress + 15, "Upgrade Failed, Recovering");

                            // Creates a new, empty books.db, which the loop below fills again.
                            BookDbOperation.getInstance().initBookDB(UpgradeActivity.this);
                            updateProgressBar(currentProgress + 20, "Upgrade Failed, Recovering");

                            ArrayList<RecoveryBook> recoveryBooks = getRecoveryBooks();
                            updateProgressBar(currentProgress + 25, "Upgrade Failed, Recovering [Scanning...]");

                            // Each book is re-added from its extStorage path. The file name is the
                            // text after the last '/': "/sdcard/Books/a.epub" gives "a.epub", and
                            // "a.epub" with no slash is used whole. A null extStorage throws,
                            // which ends recovery in the catch below and keeps recovery.db.
                            for (RecoveryBook rbk : recoveryBooks) {
                                String path = rbk.extStorage;
                                int pathIndex = path.lastIndexOf('/');
                                String fileName = (pathIndex < 0) ? path : path.substring(pathIndex + 1);
                                BookUtils.addBookFromFileName2(ClientConfigMgr.getAppContext(), fileName, path, null, false);
                            }
                            updateProgressBar(70, "Upgrade Failed, Recovering");
                            // Runs after the books are re-added, because recoverData matches the
                            // books now in the database to recovery records by path.
                            recoverData(recoveryBooks);

                            // Example: oldVersion 13 gives true. Version 26, the default when no
                            // upgrade was flagged, gives false.
                            boolean cleanSync = false;
                            if ( oldVersion <= 24 )
                                cleanSync = true;
                            syncExternalDB( cleanSync );
                            updateProgressBar(100, "Recovery Complete");
                            try {
                                Thread.sleep(2000); //Take a little rest
                            } catch (InterruptedException ex1) {
                                ex1.printStackTrace();
                            }
                        } catch (Exception ex1) {
                            LogAdapter.error(UpgradeActivity.class.getSimpleName(),
                                    "Exception: Recovery Failed" + ex1.getMessage());
                            keepRecoveryFile = true;
                        } finally {
                            // recovery.db is deleted only when recovery ran through without an
                            // exception.
                            if (!keepRecoveryFile) {
                                ContentFileManager.deleteFile(recoveryDBFile.getAbsolutePath());
                            }
                        }
                    }
                }
                finally {
                    // Reset the upgrade flag and close the activity
                    ClientConfigMgr.getInstance().setNeedsUpgrade(false);

                    // This runs after success, after recovery, and after failed recovery, so the
                    // caller always gets RESULT_OK and the needs-upgrade flag is always cleared.
                    setResult(RESULT_OK);
                    progressDialog.dismiss();
                    UpgradeActivity.this.finish();
                }

            }
        }).start();
    }
    /**
     * Can be called from any thread, because it only posts a runnable to mainHandler. A null
     * message changes the progress value and leaves the shown text as it was.
     */
    private void updateProgressBar(final int progress, final String message) {
        Runnable r = new Runnable() {
            public void run() {
                progressDialog.setProgress(progress);
                if (message !=null) {
                    progressDialog.setMessage(message);
                }
            }
        };
        mainHandler.post(r);
    }

    /**
     * Window features are requested before super.onCreate and setContentView, because Android
     * rejects requestFeature once content has been added. The dialog is shown before tryUpgrade
     * starts the worker thread.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogAdapter.debug(UpgradeActivity.class.getSimpleName(), "onCreate");
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.upgrade);
        // The UPGRADE_CLEARED_KEY preference is removed before the upgrade runs.
        AppNetworkPreferencesIf.getInstance().deleteKey(WebApiConstants.Keys.UPGRADE_CLEARED_KEY);
        initProgressBar();
        tryUpgrade();
    }
}
