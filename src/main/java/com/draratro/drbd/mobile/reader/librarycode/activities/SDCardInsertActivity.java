/*
 * Runs a one-time upgrade and/or resync of the external-storage book database on a background
 * thread, while a progress dialog created in onCreate reports steps from 0 to 100. The worker
 * reads two flags from ClientConfigMgr. The upgrade flag drives a cleanup of the books table and
 * its rebuild under a new schema, and the sync flag drives a library sync and the deletion of
 * orphan markup. Progress reaches the dialog only through updateProgressBar, which posts to the
 * main thread. When the worker ends, whether it succeeded or failed, it dismisses the dialog and
 * hands off to the UI thread, which clears both flags and either finishes the activity or shows a
 * failure alert.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import app.library.BookUtils;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.BookColumns;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.views.CustomProgressDialog;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.Arrays;
import java.util.List;

public class SDCardInsertActivity extends SonyActivity {

    private final static String TAG = "SDCardInsertActivity";

    /**
     * Bound to the main looper so that tasks posted from the worker thread run on the UI thread,
     * in the order they were posted.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Created and shown in initProgressBar before the worker starts; the worker updates it through
     * uiHandler, passes it to moveThumbNails and dismisses it in its finally block.
     */
    public CustomProgressDialog progressDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        LogAdapter.debug(TAG, "onCreate");
        // Window features must be requested before any content is added, so this runs before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.upgrade);

        // The dialog has to exist before the worker thread starts, because the worker uses
        // progressDialog straight away.
        initProgressBar();
        trySDInsertScenario();
    }

    private void trySDInsertScenario() {

        // The database work runs off the UI thread; the code in run reaches the UI only through
        // updateProgressBar and runOnUiThread.
        new Thread(new Runnable() {

            public void run() {
                int currentProgress = 0;
                boolean success = true;
                try {

                    updateProgressBar(currentProgress, null);
                    // When this flag is unset the whole upgrade block is skipped; the sync block
                    // below is checked on its own, so either block can run alone.
                    if (ClientConfigMgr.getInstance().getNeedsExtDBUpgrade()) {
                        currentProgress = 3;
                        // Restores books from a tempdb left by an earlier run that stopped between
                        // the rename and the final drop, so the rename below can succeed.
                        List<String> leftoverCols = ExternalBookDbOperation.getInstance().getColumnNames("tempdb");
                        if (leftoverCols != null && !leftoverCols.isEmpty()) {
                            ExternalBookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS books");
                            ExternalBookDbOperation.getInstance().runExecSql("ALTER TABLE tempdb RENAME TO books");
                        }
                        // Whether or not a tempdb was restored, the name must be free for the
                        // later rename of books to tempdb.
                        ExternalBookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS tempdb");

                        updateProgressBar(currentProgress, getString(ResourceIds.STR_READER_UPGRADING));
                        // Thumbnail failures are logged and the upgrade goes on; the frontcover
                        // clearing sits in the same try, so it is skipped whenever moveThumbNails
                        // throws.
                        try {
                            ExternalBookDbOperation.getInstance().moveThumbNails(SDCardInsertActivity.this,
                                    progressDialog, getString(ResourceIds.STR_READER_UPGRADING) + " ( %d )");
                            currentProgress = 20;
                            updateProgressBar(currentProgress, getString(ResourceIds.STR_READER_UPGRADING));
                            ExternalBookDbOperation.getInstance().runExecSql("UPDATE books SET frontcover='' ;");
                        } catch (Exception e) {
                            LogAdapter.error(TAG, "Thumbnail Import failed, continuing " + e.getMessage());
                        }
                        currentProgress = 25;
                        updateProgressBar(currentProgress, getString(ResourceIds.STR_READER_UPGRADING));
                        // VACUUM rebuilds the database file; a disk I/O error from this or any
                        // later step falls through to the SQLiteDiskIOException handler and marks
                        // the run as failed.
                        ExternalBookDbOperation.getInstance().runExecSql("VACUUM;");

                        currentProgress = 30;
                        updateProgressBar(currentProgress, getString(ResourceIds.STR_READER_UPGRADING));

                        // Produces "UPDATE books SET modified=0 where created=modified": a row
                        // with created=500 and modified=500 gets modified=0, while a row with
                        // modified=700 keeps its value.
                        String updateSql = String.format(
                                "UPDATE %s SET modified=%d where created=modified", "books", Long.valueOf(0L));
                        ExternalBookDbOperation.getInstance().runExecSql(updateSql);

                        currentProgress = 35;
                        updateProgressBar(currentProgress, null);
                        // Removes rows whose bookstate is download, archived or
                        // downloadinprogress; rows in any other state stay.
                        ExternalBookDbOperation.getInstance().runExecSql(
                                "DELETE from books where ((bookstate='download') OR (bookstate='archived') OR (bookstate='downloadinprogress') ) ");
                        currentProgress = 40;
                        updateProgressBar(currentProgress, null);

                        // Every row that shares a bookid with at least one entitlement row becomes
                        // an entitlement row marked purchased; an external row and an entitlement
                        // row that both have bookid X both end up with owner entitlement and
                        // purchasedcontent '1'.
                        ExternalBookDbOperation.getInstance().runExecSql(
                                "UPDATE books set purchasedcontent='1' , content_owner='content_owner_entitlement' where bookid in (select distinct bookid from books where content_owner='content_owner_entitlement')");
                        currentProgress = 50;
                        updateProgressBar(currentProgress, null);

                        // Keeps only the entitlement row with the smallest _id for each bookid and
                        // deletes the others, so rows 4 and 9 with bookid X leave only row 4.
                        // Because the previous update already turned every row of such a bookid
                        // into an entitlement row, this leaves one row per bookid.
                        ExternalBookDbOperation
                                .getInstance()
                                .runExecSql(
                                        "delete from books where _id in (select _id FROM books LEFT OUTER JOIN (select min(_id) as newid from books  where content_owner='content_owner_entitlement' group by bookid) as keeprows ON books._id = keeprows.newid where keeprows.newid is null AND books.content_owner='content_owner_entitlement')");

                        currentProgress = 60;
                        updateProgressBar(currentProgress, null);

                        // After the two steps above, no remaining external row shares its bookid
                        // with an entitlement row; here the external rows lose their bookid
                        // entirely.
                        ExternalBookDbOperation.getInstance().runExecSql(
                                "UPDATE books SET bookid='' where content_owner='content_owner_external'");

                        currentProgress = 65;
                        updateProgressBar(currentProgress, null);

                        // Replaces NULL with an empty string in these three columns, adding one to
                        // the progress per column (65 to 68) before the jump to 75.
                        String[] columnArr = { "author", "publisher", "sort_title" };
                        for (String col : columnArr) {
                            updateSql = "UPDATE books SET " + col + "='' where " + col + " IS NULL";
                            ExternalBookDbOperation.getInstance().runExecSql(updateSql);

                            currentProgress++;
                            updateProgressBar(currentProgress, null);

                        }

                        currentProgress = 75;
                        updateProgressBar(currentProgress, getString(ResourceIds.STR_READER_UPGRADING));

                        // The old column list must be read before the rename, because it decides
                        // which columns are copied into the rebuilt table.
                        List<String> definition = ExternalBookDbOperation.getInstance().getColumnNames("books");
                        LogAdapter.verbose(TAG,
                                "UPGRADE cols -> " + (definition == null ? "cols is null" : definition.size()));

                        // The old rows now live in tempdb until they are copied back and tempdb is
                        // dropped; a run that stops between here and that drop is recovered by the
                        // tempdb check at the start of the upgrade.
                        ExternalBookDbOperation.getInstance().runExecSql("ALTER TABLE books RENAME TO tempdb");
                        currentProgress = 77;
                        updateProgressBar(currentProgress, null);

                        ExternalBookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS books");

                        // COLLATE LOCALIZED is the locale-aware collation that Android registers
                        // for its SQLite databases; columns the old table lacks take the defaults
                        // declared here, such as displaystatus 1 or storage_id 0.
                        ExternalBookDbOperation.getInstance().runExecSql(
                                "CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT COLLATE LOCALIZED NOT NULL,sort_title TEXT COLLATE LOCALIZED,author TEXT,sort_author TEXT COLLATE LOCALIZED,created INTEGER,modified INTEGER,bookid TEXT COLLATE NOCASE,currentpos BLOB,readlevel INTEGER,shortdesc TEXT,bookstate TEXT,contenturl TEXT,thumbnailurl TEXT,webdetail TEXT,webrelated TEXT,webstreaming TEXT,networkpos BLOB,extstorage TEXT,entitlementbookid TEXT,store_id TEXT,purchasetime TEXT,readingtime INTEGER,readingdevicename TEXT,favourite TEXT,markup_synctime TEXT,purchasedcontent TEXT,filesize TEXT,filelastmodified TEXT,displaystatus INTEGER DEFAULT 1,user_prefs INTEGER,book_type TEXT,content_owner TEXT,epubversion TEXT,sync_id TEXT,format TEXT,sonypublicationNameID TEXT,prismpublicationName TEXT,publisher TEXT DEFAULT '...',sony_episodeSortKey TEXT COLLATE LOCALIZED,title_sorter TEXT,author_sorter TEXT,publication_sorter TEXT,language TEXT,genre TEXT DEFAULT '',genre_sorter TEXT,accrual_method TEXT DEFAULT '',enhanced_content TEXT DEFAULT '',distributionperiod_start TEXT,distributionperiod_end TEXT,readingperiod_start TEXT,readingperiod_end TEXT,authors_all TEXT,authors_all_sorter TEXT,awards_all TEXT,storage_id INTEGER DEFAULT 0,last_image_p TEXT,last_image_l TEXT,media_status TEXT,plice_include_tax TEXT,complete_flag TEXT);");

                        currentProgress = 80;
                        updateProgressBar(currentProgress, null);

                        List<String> newCols = Arrays.asList(BookColumns.columnNames);
                        LogAdapter.error(TAG, "UPGRADE newCols -> " + newCols.size());

                        // If the old column list is null or empty, no rows are copied and tempdb
                        // is still dropped below, so books stays empty.
                        if (definition != null && definition.size() > 0) {
                            LogAdapter.verbose(TAG, "UPGRADE cols -> " + definition.size() + " and new size is :"
                                    + newCols.size());

                            // retainAll keeps the old names that also appear in newCols, matched
                            // exactly and in the old table's order; old columns [_id,title,foo]
                            // with no foo in newCols give "_id,title". The same joined list is
                            // used on both sides of INSERT ... SELECT, so the columns line up by
                            // position.
                            definition.retainAll(newCols);
                            String columnNames = TextUtils.join(",", definition);

                            ExternalBookDbOperation.getInstance().runExecSql(
                                    "INSERT INTO books (" + columnNames + ") SELECT " + columnNames + " from tempdb");
                        }

                        ExternalBookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS tempdb");

                        currentProgress = 90;
                        updateProgressBar(currentProgress, getString(ResourceIds.STR_READER_UPGRADING));

                        // The version is stamped last, so an upgrade that throws earlier leaves
                        // the version unchanged.
                        CollectionDbOperation.getInstance().importFavoritesIntoCollectionEXTSDversion();
                        ExternalBookDbOperation.getInstance().setdbversionToLatest();
                    }

                    // This runs after any upgrade, so the sync sees the rebuilt table.
                    if (ClientConfigMgr.getInstance().getNeedsExtDBSync()) {
                        currentProgress = 95;
                        updateProgressBar(currentProgress, getString(ResourceIds.STR_PLEASE_WAIT));
                        BookUtils.syncFromExtDB2();
                        AnnotationDbOperation.getInstance().deleteOrphanMarkup();
                    }

                    // Paired with the call in finally, which passes true on every exit, failures
                    // included.
                    ExternalBookDbOperation.getInstance().setJournalingMode(TAG, false);
                    currentProgress = 100;

                    // Shows 100 with the done message; the one-second sleep keeps it on screen
                    // before finally dismisses the dialog.
                    updateProgressBar(currentProgress, getString(ResourceIds.STR_DONE));
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (SQLiteDiskIOException e) {
                    LogAdapter.error(TAG, "Not enough space error " + e.getMessage());
                    success = false;
                } catch (Exception e) {
                    LogAdapter.error(TAG, "Exception: " + e.getMessage());
                    success = false;
                } finally {
                    // Runs on every path, so the progress dialog is gone before the result
                    // handling below.
                    progressDialog.dismiss();

                    ExternalBookDbOperation.getInstance().setJournalingMode(TAG, true);

                    // the UI task needs a final copy of the outcome
                    final boolean upgradeSucceeded = success;
                    runOnUiThread(new Runnable() {

                        public void run() {

                            // The sync flag is read here, before it is cleared further down;
                            // reversing that order would mean RESULT_OK is never set.
                            if (ClientConfigMgr.getInstance().getNeedsExtDBSync()) {
                                setResult(Activity.RESULT_OK);
                            }
                            // Both flags are cleared even after a failure; a database still below
                            // version 26 is flagged for upgrade again when it is next opened.
                            ClientConfigMgr.getInstance().setNeedsExtDBUpgrade(false);
                            ClientConfigMgr.getInstance().setNeedsExtDBSync(false);
                            // On success the activity finishes with no dialog.
                            if (upgradeSucceeded) {
                                finish();
                                return;
                            }
                            // The alert is not cancelable, so the back key does not dismiss it;
                            // the OK handler calls finish from a new thread.
                            AlertDialog.Builder builder = new AlertDialog.Builder(SDCardInsertActivity.this);
                            builder.setMessage("Ext card upgrade failed")
                                    .setTitle(SDCardInsertActivity.this.getString(ResourceIds.STR_READER))
                                    .setCancelable(false)
                                    .setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                            new Thread(new Runnable() {

                                                public void run() {
                                                    SDCardInsertActivity.this.finish();
                                                }
                                            }).start();
                                        }

                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows the dialog with the STR_READER title and the STR_READER_UPGRADING message; it is
     * called on the UI thread from onCreate.
     */
    private void initProgressBar() {
        progressDialog = new CustomProgressDialog(this, getString(ResourceIds.STR_READER),
                getString(ResourceIds.STR_READER_UPGRADING));
        progressDialog.show();
    }

    /**
     * Any thread may call this, because the dialog is touched only inside the task posted to the
     * main looper. A null message updates the progress value and leaves the current text
     * unchanged.
     */
    private void updateProgressBar(final int progress, final String message) {
        Runnable updateTask = new Runnable() {

            public void run() {
                progressDialog.setProgress(progress);
                if (message != null)
                    progressDialog.setMessage(message);
            }
        };

        uiHandler.post(updateTask);
    }

}
