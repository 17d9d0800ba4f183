/*
 * Stores book records in a SQLite "books" table kept in books.db inside the reader folder, reached
 * through a lazily created singleton. initExternalBookDB opens or creates that file and sets the
 * inherited database handle. Most other queries, inserts, updates and deletes first check that
 * handle and do nothing, returning false, null or an empty list, while it is null. Row-level work
 * runs under the shared lock object, while opening, closing and the version check are
 * @Synchronized on the instance. closeExternalBookDB closes the handle and clears the singleton
 * reference, so the next getInstance call builds a new object.
 */
package com.draratro.drbd.mobile.reader.librarycode.db

import android.Manifest
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.text.TextUtils

import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil
import app.resources.ErrorLogUtil

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.draratro.drbd.mobile.reader.librarycode.activities.SDCardInsertActivity
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr
import com.draratro.drbd.reader.android.util.LogAdapter
import com.draratro.drbd.reader.android.util.ReaderFileSystem

import java.io.File


import logging.BooleanLogger

import app.storage.ContentFileManager

/**
 * The constructor is private, so instances come only from getInstance in the companion object.
 */
class ExternalBookDbOperation private constructor() : BaseDbOperation() {

    @JvmField
    val lock = Object()

    /**
     * Inserts one row built from the book's own serialized values. Returns true only when
     * insertOrThrow completes. A null book is logged, then fails at book!! inside the try, which
     * is caught and reported, giving false.
     */
    private fun addBook(book: Book?): Boolean {
        var success = false
        LogAdapter.verbose(LOG_TAG, "addBook()")
        book?.debugDump(LOG_TAG)
        synchronized(lock) {
            // Returning here leaves the synchronized block, which releases the lock.
            if (!sanityCheckDBhelper()) {
                return false
            }
            try {
                val values = ContentValues()
                book!!.serializeValues(values)
                // Without "_id" in the values, the AUTOINCREMENT column assigns a fresh key
                // instead of reusing the book's key.
                values.remove("_id")  // dont want to overwrite existing primary key when add
                // insertOrThrow raises on constraint errors instead of returning -1, so reaching
                // the next line means the row was written.
                database?.insertOrThrow("books", null, values)
                success = true
            } catch (e: Exception) {
                LogAdapter.error(LOG_TAG, "SQLException: " + e.toString(), e)
                FirebaseCrashlytics.getInstance().setCustomKey("error", LOG_TAG + "::addBook exception");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // The outcome is logged after the lock is released.
        BooleanLogger.log("issuccess:", LOG_TAG, success)
        return success
    }

    /**
     * Accepts null and swallows close failures, so it can sit in finally blocks without masking
     * the original exception.
     */
    private fun closeCursor(cursor: Cursor?) {
        try {
            cursor?.close()
        } catch (e: Exception) {
            ErrorLogUtil.appendAndLogError(e, StringBuilder("closing cursor: caught exception: "), LOG_TAG, e)
        }
    }

    /**
     * Deletes the row whose _id equals the book's primary key. The count returned by delete is
     * ignored, so true also means "no error" when no row matched.
     */
    private fun deleteByPrimKey(book: Book): Boolean {
        var success = false
        LogAdapter.verbose(LOG_TAG, "deleteByPrimKey()")
        book.debugDump(LOG_TAG)
        synchronized(lock) {
            if (sanityCheckDBhelper()) {
                try {
                    database?.delete(
                        "books",
                        "_id=?",
                        arrayOf(book.primaryKey.toString())
                    )
                    success = true
                } catch (e: Exception) {
                    LogAdapter.error(LOG_TAG, "Exception: $e")
                    FirebaseCrashlytics.getInstance().setCustomKey("error", LOG_TAG + "::deleteByPrimKey exception");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        return success
    }

    private fun logVerbose(msg: String) {
        LogAdapter.verbose(LOG_TAG, msg)
    }

    /**
     * The only guard the row-level methods use. A false result makes each caller fall back to its
     * no-op return value.
     */
    private fun sanityCheckDBhelper(): Boolean {
        return if (database == null) {
            LogAdapter.verbose(LOG_TAG, "db is null, DBOperation failed, doing nothing.")
            false
        } else {
            true
        }
    }

    /**
     * Opens a separate temporary handle and never touches the shared one. Returns true only when
     * books.db exists and its stored version is above 26, the version this class writes. For
     * example, a file at version 27 gives true, while 26, 20 or a missing file gives false.
     */
    @Synchronized
    fun checkNewerExternalBookDBversion(): Boolean {
        var isNewerDB = false
        val ReaderFile = File(ReaderFileSystem.getReaderFolderPath(ClientConfigMgr.getAppContext()))
        // mkdirs also returns false when the folder already exists, so this is only a verbose
        // note, not an error.
        if (!ReaderFile.mkdirs())
            LogAdapter.verbose(LOG_TAG, "[" + ReaderFile.path + "] : Target directory can not be created -- may already be in existence.")

        val dbPath = File(ReaderFile, "books.db")
        if (dbPath.exists()) {
            try {
                LogAdapter.verbose(LOG_TAG, "Opening database at $dbPath")
                // The exists() check above ensures this call opens the existing file rather than
                // creating an empty one.
                val tempDB =
                    SQLiteDatabase.openOrCreateDatabase(dbPath, null /* CursorFactory */)
                LogAdapter.verbose(LOG_TAG, "Opening database at ${tempDB.version}")
                if (26 < tempDB.version) {
                    LogAdapter.verbose(
                        LOG_TAG,
                        "checkNewerExternalBookDBversion(): Newer db found! "
                    )
                    isNewerDB = true
                    LogAdapter.debug(
                        LOG_TAG,
                        "checkNewerExternalBookDBversion(): current/externaldb versions: 26/${tempDB.version}"
                    )
                }
                tempDB.close()
            } catch (e: Exception) {
                LogAdapter.error(LOG_TAG, "checkNewerExternalBookDBversion() Open External Database exception : ${e.message}")
            }
        }
        return isNewerDB
    }

    /**
     * Takes the instance monitor, then the row lock, so no row-level method is mid-query when the
     * handle closes. The singleton is cleared only when a handle was present.
     */
    @Synchronized
    fun closeExternalBookDB() {
        try {
            if (database != null) {
                synchronized(lock) {
                    try {
                        database?.close()
                    } catch (e: Exception) {
                        LogAdapter.error(
                            LOG_TAG,
                            "closing database: caught exception: $e",
                            e
                        )
                    }
                }
                // Clearing the companion reference makes the next getInstance call construct a new
                // object.
                instance = null
            }
        } catch (e: Exception) {
            LogAdapter.error(LOG_TAG, e.toString(), e)
        }
    }

    fun debugDumpDB() {
        debugDumpDB("")
    }

    /**
     * Counts rows by materializing every row through getAll into Book objects. A null or empty
     * name logs the count without a prefix.
     */
    fun debugDumpDBEntryNum(functionName: String?) {
        var count = 0
        for (book in getAll())
            count++
        if (functionName == null || functionName.isEmpty())
            logVerbose("(external) book.db entry num : " + count)
        else
            logVerbose("$functionName (external) book.db entry num : $count")
    }

    /**
     * Deletes by primary key combined with the book's storage_id, and the path is used only in the
     * log message. For a key of 5 and storage_id 1, the clause becomes "_id=? AND storage_id = 1"
     * with the argument "5".
     */
    fun deleteByPath(book: Book): Boolean {
        val msg = "delete(): bookpath: " + book.storage_path
        LogAdapter.verbose(LOG_TAG, msg)
        var success = false
        synchronized(lock) {
            if (sanityCheckDBhelper()) {
                try {
                    val args = arrayOf(book.getPrimaryKey().toString())
                    database?.delete(
                        "books",
                        "_id=? AND storage_id = " + book.storage_id, args
                    )
                    success = true
                } catch (e: Exception) {
                    LogAdapter.error(LOG_TAG, "SQLException: $msg \n$e", e)
                    FirebaseCrashlytics.getInstance().setCustomKey("error", LOG_TAG + "::deleteByPath exception");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        return success
    }

    /**
     * Removes rows whose content_owner is "content_owner_unlinked", and the deleted count is only
     * logged. This method does not take the lock and uses database!!, so a null handle throws
     * there; that exception is caught and logged.
     */
    fun deleteOutdated() {
        val count: Int

        val args = arrayOf("content_owner_unlinked")
        try {
            count = database!!.delete(
                "books",
                "content_owner = ?", args
            )
            LogAdapter.verbose(LOG_TAG, "deleteOutdated: deleted $count books")
        } catch (e: Exception) {
            LogAdapter.error(LOG_TAG, "deleteOutdated: Exception", e)
        }

    }

    /**
     * get all books from the external db.
     *
     * @return all books of the external db.
     */
    fun getAll(): ArrayList<Book?> {
        // Returns an empty list when the handle is null or the query fails, because getBookList
        // tolerates a null cursor.
        return getBookList("SELECT * FROM books ", null)
    }

    fun getAllFavoritesBooks(): ArrayList<Book?> {
        // favourite is a TEXT column, so it is compared against the string '1'.
        return getBookList("SELECT * FROM books WHERE (favourite='1')", null)
    }

    /**
     * Runs a query with a single bound argument and builds a Book from its first row only. A null
     * or empty param returns null without touching the database. The query is expected to hold one
     * ? placeholder for that argument.
     */
    fun getBook(query: String?, param: String?): Book? {
        val queryMsg = "getBook() query:" + query
        if (TextUtils.isEmpty(param)) {
            return null
        }
        var book: Book? = null
        val args = arrayOf(param)

        synchronized(lock) {
            if (!sanityCheckDBhelper()) {
                // Passing null makes this call a no-op; the early return below still yields the
                // null book.
                closeCursor(null)
                return book
            }

            var c: Cursor? = null
            try {
                // A null query fails at query!!, and the catch below turns that into a null
                // result.
                c = database!!.rawQuery(query!!, args)
                if (c != null && c.count > 0) {
                    c.moveToFirst()
                    // Book(c) reads the row the cursor currently points to, so moveToFirst must
                    // come before it.
                    book = Book(c)
                }
            } catch (e: Exception) {
                LogAdapter.error(LOG_TAG, "SQLException: $queryMsg \n$e", e)
                FirebaseCrashlytics.getInstance().setCustomKey("error", LOG_TAG + "::getBook exception");
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                // The cursor is closed on both the success and the exception path, before the
                // result returns.
                closeCursor(c)
            }
            return book
        }
    }

    /**
     * Splits an absolute path into a storage id and a path relative to that storage, then matches
     * the relative path against extstorage case-insensitively. The match is limited to rows on the
     * same storage. The numeric storage id is concatenated into the SQL, and the path is bound as
     * the argument.
     */
    fun getBookByAbsolutePath(absPath: String?): Book? {
        if (TextUtils.isEmpty(absPath)) {
            return null
        }
        val storageID = StorageUtil.getStorageId(
            ClientConfigMgr.getAppContext(),
            absPath
        )
        // If this yields null or empty, getBook returns null without running the query.
        val relPath: String? = ContentFileManager.toRelativePath(absPath)

        return getBook(
            "SELECT * FROM books WHERE lower(extstorage)=lower(?) AND storage_id = " + storageID,
            relPath
        )
    }

    /**
     * Matches the given value against extstorage case-insensitively, with no storage_id filter. If
     * the same relative path exists on two storages, whichever row SQLite returns first is used.
     */
    fun getBookByPath(param: String?, isKinoActivation: Int): Book? {
        if (TextUtils.isEmpty(param)) {
            return null
        }
        return getBook("SELECT * FROM books WHERE lower(extstorage)=lower(?)", param)
    }

    /**
     * Query and create the book array from given query and optional args. Close the
     * query cursor at end.
     *
     * @param query     from where to get contents.
     * @param queryArgs optional args if query contains parameters.
     * @return the book array containing the content of requested table.
     */
    fun getBookList(query: String, queryArgs: Array<String?>?): ArrayList<Book?> {
        // Collects one Book per row. A null cursor yields an empty list.
        val books = ArrayList<Book?>()
        val c = getBookListCursor(query, queryArgs)
        if (c != null) {
            try {
                // moveToFirst is false on an empty result, which skips the do-while loop entirely.
                if (c.moveToFirst()) {
                    do {
                        books.add(Book(c))
                    } while (c.moveToNext())
                }
            } finally {
                // Closing here is needed because getBookListCursor hands over ownership of the
                // open cursor.
                c.close()
            }
        }

        return books
    }

    /**
     * Query and create the book cursor from given query and optional args. Return the
     * resulting cursor
     *
     * @param query     from where to get contents.
     * @param queryArgs optional args if query contains parameters.
     * @return Cursor the query result cursor or null if error.
     */
    fun getBookListCursor(query: String, queryArgs: Array<String?>?): Cursor? {
        // The returned cursor is open and owned by the caller, who must close it. The lock is held
        // only while rawQuery is called, not while the caller walks the rows. Returns null when
        // the handle is null or the query throws.
        var cursor: Cursor? = null

        val queryMsg = "getBookListCursor() query: " + query
        synchronized(lock) {
            if (sanityCheckDBhelper()) {
                try {
                    cursor = database!!.rawQuery(query, queryArgs)
                } catch (e: Exception) {
                    LogAdapter.error(LOG_TAG, "SQLException: $queryMsg \n$e", e)
                }

            }
        }
        return cursor
    }

    /**
     * Leaves the handle in one of three states. An existing file at version 26 or below stays
     * open. A file newer than 26 leaves the handle null. A missing file is created with the full
     * schema at version 26.
     */
    @Synchronized
    fun initExternalBookDB(currentActivity: Context?) {
        val ReaderFile = File(ReaderFileSystem.getReaderFolderPath(ClientConfigMgr.getAppContext()))
        // make Reader directory
        if (!ReaderFile.exists() && !ReaderFile.mkdirs()) {
            LogAdapter.error(
                LOG_TAG,
                "[" + ReaderFile.path + "] : Target directory can not be created"
            )
            FirebaseCrashlytics.getInstance().log(LOG_TAG + "::initExternalBookDB: Target directory can not be created: " + ReaderFile.path);
            return
        }

        // make books.db in Reader folder
        val dbPath = File(ReaderFile, "books.db")
        // Existing file: it is opened, its columns are checked, and its version is compared with
        // 26.
        if (dbPath.exists()) {
            try {
                database = SQLiteDatabase.openOrCreateDatabase(dbPath, null /* CursorFactory */)
                val version = database!!.version
                LogAdapter.verbose(
                    LOG_TAG,
                    "initExternalBookDB: opening database at $version, new version: 26"
                )

                // The base helper receives the open handle, the table name and the expected column
                // names before the version decision.
                BaseDbOperation.checkColumns(database,
                    LOG_TAG,
                    "books", BookColumns.columnNames
                )

                // Version 24, for example, keeps the handle open and raises the client flag
                // requesting an upgrade. Version 27 drops the handle. Version 26 does neither.
                if (version < 26) {
                    ClientConfigMgr.getInstance().setNeedsExtDBUpgrade(true)
                } else if (26 < version) {
                    LogAdapter.verbose(LOG_TAG, "Newer db found! ")
                    // With the field null, sanityCheckDBhelper fails, so every guarded method does
                    // nothing against the newer file.
                    database = null
                }
            } catch (e: Exception) {
                LogAdapter.error(
                    LOG_TAG,
                    "initExternalBookDB: open External Database exception",
                    e
                )
                FirebaseCrashlytics.getInstance().log(LOG_TAG + "::initExternalBookDB: open External Database exception: " + e.message);
                // Crash metadata records the storage mode, plus the write permission state, which
                // is only added in legacy mode.
                val appContext = ClientConfigMgr.getAppContext()
                val legacyStorage = StorageUtil.isLegacyStorage(appContext)
                FirebaseCrashlytics.getInstance().setCustomKey("error", LOG_TAG + "::" + "initExternalBookDB open exception")
                FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (legacyStorage) "legacy" else "scoped")
                if (legacyStorage) {
                    FirebaseCrashlytics.getInstance().setCustomKey("writable(legacy)",
                        if (appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) "yes" else "no")
                }
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } else {
            // No file yet: create it, the books table and a path index, then stamp the version.
            LogAdapter.verbose(LOG_TAG, "initExternalBookDB: creating database at $dbPath")
            try {
                database = SQLiteDatabase.openOrCreateDatabase(dbPath, null /* CursorFactory */)

                //TABLE books
                database?.execSQL(
                    "CREATE TABLE IF NOT EXISTS books " + "("
                            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "title" + " TEXT COLLATE LOCALIZED NOT NULL,"
                            + "sort_title" + " TEXT COLLATE LOCALIZED,"
                            + "author" + " TEXT,"
                            + "sort_author" + " TEXT COLLATE LOCALIZED,"
                            + "created" + " INTEGER,"
                            + "modified" + " INTEGER,"
                            + "bookid" + " TEXT COLLATE NOCASE,"
                            + "currentpos" + " BLOB,"
                            + "readlevel" + " INTEGER,"
                            + "shortdesc" + " TEXT,"
                            + "bookstate" + " TEXT,"
                            + "contenturl" + " TEXT,"
                            + "thumbnailurl" + " TEXT,"
                            + "webdetail" + " TEXT,"
                            + "webrelated" + " TEXT,"
                            + "webstreaming" + " TEXT,"
                            + "networkpos" + " BLOB,"
                            + "extstorage" + " TEXT,"
                            + "entitlementbookid" + " TEXT,"
                            + "store_id" + " TEXT,"
                            + "purchasetime" + " TEXT,"
                            + "readingtime" + " INTEGER,"
                            + "readingdevicename" + " TEXT,"
                            + "favourite" + " TEXT,"
                            + "markup_synctime" + " TEXT,"
                            + "purchasedcontent" + " TEXT,"
                            + "filesize" + " TEXT,"
                            + "filelastmodified" + " TEXT,"
                            + "displaystatus" + " INTEGER DEFAULT 1,"
                            + "user_prefs" + " INTEGER,"
                            + "book_type" + " TEXT,"
                            + "content_owner" + " TEXT,"
                            + "epubversion" + " TEXT,"
                            + "sync_id" + " TEXT,"
                            + "format" + " TEXT,"
                            + "sonypublicationNameID" + " TEXT,"
                            + "prismpublicationName" + " TEXT,"
                            + "publisher" + " TEXT DEFAULT '...',"
                            + "sony_episodeSortKey" + " TEXT COLLATE LOCALIZED,"
                            + "title_sorter" + " TEXT,"
                            + "author_sorter" + " TEXT,"
                            + "publication_sorter" + " TEXT,"
                            + "language" + " TEXT,"
                            + "genre" + " TEXT DEFAULT '',"
                            + "genre_sorter" + " TEXT,"
                            + "accrual_method" + " TEXT DEFAULT '',"
                            + "enhanced_content" + " TEXT DEFAULT '',"
                            + "distributionperiod_start" + " TEXT,"
                            + "distributionperiod_end" + " TEXT,"
                            + "readingperiod_start" + " TEXT,"
                            + "readingperiod_end" + " TEXT,"
                            + "authors_all" + " TEXT,"
                            + "authors_all_sorter" + " TEXT,"
                            + "awards_all" + " TEXT,"
                            + "storage_id" + " INTEGER DEFAULT 0,"
                            + "last_image_p" + " TEXT,"
                            + "last_image_l" + " TEXT,"
                            + "media_status" + " TEXT,"
                            + "plice_include_tax" + " TEXT,"
                            + "complete_flag" + " TEXT"
                            + ");"
                )
                //INDEX books
                database?.execSQL(
                    "CREATE INDEX " + "books_storage_path_idx" + " ON books(" +
                            "extstorage" + ")"
                )

                // The version is written only after the table and index succeed. If the DDL
                // throws, the created file stays at version 0, so the next init finds it existing,
                // sees 0 < 26 and sets the upgrade flag.
                database?.version = 26
            } catch (e: Exception) {
                LogAdapter.error(
                    LOG_TAG,
                    "initExternalBookDB: create External Database exception : " + e.message
                )
                FirebaseCrashlytics.getInstance().log(LOG_TAG + "::initExternalBookDB: create External Database exception: " + e.message);
                val appContext = ClientConfigMgr.getAppContext()
                val legacyStorage = StorageUtil.isLegacyStorage(appContext)
                FirebaseCrashlytics.getInstance().setCustomKey("error", LOG_TAG + "::" + "initExternalBookDB create exception")
                FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (legacyStorage) "legacy" else "scoped")
                if (legacyStorage) {
                    FirebaseCrashlytics.getInstance().setCustomKey("writable(legacy)",
                        if (appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) "yes" else "no")
                }
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
    }

    /**
     * Copies non-empty front covers from the books table into the thumbnail store, updating the
     * dialog once per row. The lock is held for the whole loop, including each addThumbnail call.
     */
    fun moveThumbNails(activity: SDCardInsertActivity, progressDialog: ProgressDialog, progress_text: String) {
        synchronized(lock) {
            var c: Cursor? = null
            try {
                LogAdapter.verbose(LOG_TAG, "moveThumbNails()")
                if (sanityCheckDBhelper()) {
                    // The aliases give the row the column names that
                    // getThumbnailFromCursorWithOlderFormat reads, and '-1' fills _id.
                    val thumbQuery = "SELECT '-1' as _id, bookid as sony_id, entitlementbookid as entitlement_id, extstorage as path, frontcover as frontcover from books " +
                            "where frontcover!=''"
                    c = database!!.rawQuery(thumbQuery, null)
                    if (c != null && c.moveToFirst()) {
                        var count = 0
                        do {
                            val thumbnail: Thumbnail = Thumbnail.getThumbnailFromCursorWithOlderFormat(c)
                            // Resets the key to -1 so the stored thumbnail does not carry a key
                            // taken from the books row.
                            thumbnail.primaryKey = -1

                            // Empty covers are skipped but still counted, so the progress number
                            // matches rows visited, not thumbnails saved.
                            if (thumbnail.frontcover.size > 0) { // DON'T SAVE null-image.
                                ThumbnailDbOperation.getInstance().addThumbnail(thumbnail, false)
                            }

                            // A fresh val per iteration lets each posted Runnable keep its own
                            // number. With progress_text "%d", the messages read "1", "2" and so
                            // on.
                            val curCount = ++count
                            val progress_message = String.format(progress_text, curCount)
                            // Dialog changes are posted to the activity's UI thread.
                            activity.runOnUiThread(Runnable {
                                progressDialog.setMessage(progress_message)
                            })
                        } while (c.moveToNext())    // close this cursor once all thumbs have been transferred. At the end of this method
                    }
                }
            } catch (e: Exception) {
                // Failures are logged and not rethrown, so callers cannot tell a partial copy from
                // a full one.
                LogAdapter.error(LOG_TAG, "Below error is OK.")
                LogAdapter.error(LOG_TAG, "SQLException: moveThumbNails() \n$e", e)
            } finally {
                closeCursor(c)
            }
        }
    }

    /**
     * Removes the books of the external db whose files no longer exist.
     */
    fun performSanityCheck() {
        // Iterates a fully loaded list rather than a live cursor, so deleting rows during the loop
        // is safe for the iteration. Each deleteByPrimKey takes the lock on its own.
        LogAdapter.debug(LOG_TAG, "performSanityCheck()")
        val appContext = ClientConfigMgr.getAppContext()
        for (book in getAll()) {
            // getBookList only adds Book(c) objects, so the elements are non-null despite the
            // nullable list type.
            val assignedFile = File(book!!.getAbsolutePath(appContext))
            if (!assignedFile.exists()) {
                LogAdapter.verbose(
                    LOG_TAG,
                    "Book doesn't exist anymore in sd, removing from extdb." + book.getAbsolutePath(
                        appContext
                    )
                )
                deleteByPrimKey(book)
            }
        }
    }

    /**
     * Runs an arbitrary statement under the lock and rethrows any failure after logging it. A null
     * handle makes it return silently without running anything.
     */
    @Throws(Exception::class)
    fun runExecSql(query: String) {
        synchronized(lock) {
            LogAdapter.verbose(LOG_TAG, "runExecSql() ")
            if (sanityCheckDBhelper()) {
                try {
                    database?.execSQL(query)
                } catch (e: SQLiteDiskIOException) {
                    LogAdapter.error(LOG_TAG, "SQLException: runExecSql()  \n$e", e)
                    throw e
                } catch (e: Exception) {
                    LogAdapter.error(LOG_TAG, "SQLException: runExecSql()  \n$e", e)
                    throw e
                }

            }
        }
    }

    /**
     * Changes only the stored version number, with no schema work and without taking the lock. A
     * null handle does nothing.
     */
    fun setdbversionToLatest() {
        if (!sanityCheckDBhelper()) {
            return
        }
        database?.version = 26
    }

    /**
     * Updates the book's row if a book with the same path exists, otherwise adds the book.
     *
     * @param book book to update or add.
     */
    fun updateOrAdd(book: Book): Boolean {
        var success = false
        LogAdapter.verbose(LOG_TAG, "UpdateOrAdd()")
        book?.debugDump(LOG_TAG)
        if (book.isEntitlementHelper) {
            return false
        }
        // need to verify the book exists, then update or add it
        val result = getBookByAbsolutePath(book.getAbsolutePath(ClientConfigMgr.getAppContext()))
        if (result == null) {
            return addBook(book)
        }
        synchronized(lock) {
            if (sanityCheckDBhelper()) {
                try {
                    val values = ContentValues()
                    book.serializeValues(values)
                    // The found row keeps its own key even if the incoming book carries a
                    // different primaryKey.
                    values.remove("_id")  // dont want to overwrite existing primary key when update
                    val whereClause =
                        "_id" + "=?"
                    val whereArgs =
                        arrayOf(result.primaryKey.toString())
                    database?.update("books", values, whereClause, whereArgs)
                    success = true
                } catch (e: Exception) {
                    LogAdapter.error(LOG_TAG, "SQLException: $e", e)
                    FirebaseCrashlytics.getInstance().setCustomKey("error", LOG_TAG + "::updateOrAddBook exception");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            } else {
                LogAdapter.verbose(LOG_TAG, "sanityCheck Failed !")
            }
        }
        return success
    }

    /**
     * The clause is passed as raw SQL with no bound arguments, so it must be a complete
     * expression. A null clause deletes every row. Errors are logged and not rethrown.
     */
    fun wipeContentsWithCondition(whereClause: String) {
        synchronized(lock) {
            if (sanityCheckDBhelper()) {
                LogAdapter.verbose(LOG_TAG, "wipeContentsWithCondition: whereClause=$whereClause")
                try {
                    database?.delete("books", whereClause, null)
                } catch (e: Exception) {
                    LogAdapter.error(LOG_TAG, "SQLException: $e", e)
                }

            } else {
                LogAdapter.verbose(LOG_TAG, "sanityCheck failed")
            }
        }
    }

    /**
     * Removes rows whose bookstate is 'hidden' or whose displaystatus is not 1. A row with NULL
     * displaystatus survives, since NULL != 1 is not true in SQL. The column defaults to 1.
     */
    fun wipeHiddenContents() {
        LogAdapter.verbose(LOG_TAG, "wipeHiddenContents()")
        wipeContentsWithCondition(
            "( bookstate == 'hidden' OR displaystatus != 1 ) "
        )
    }

    /**
     * Deletes rows owned by either of the two listed content_owner values.
     */
    fun wipeSonyContents() {
        LogAdapter.verbose(LOG_TAG, "wipeSonyContents()")
        wipeContentsWithCondition(
            "( content_owner='content_owner_entitlement' OR content_owner='content_owner_unlinked' ) "
        )
    }

    /**
     * @param functionName header logged before the dump, if not empty.
     */
    fun debugDumpDB(functionName: String?) {

        // Prints one log entry per book, reusing a single builder that is reset with setLength(0)
        // after each entry. It ends with the total count.
        logVerbose("----------------------------------- (external) book.db --")

        if (functionName != null && !functionName.isEmpty())
            logVerbose(functionName)

        val csb: StringBuilder = StringBuilder()
        var count = 0
        for (book in getAll()) {
            csb.append("==============================================")
                .append("\n")
                .append("primaryKey   : ")
                .append(book!!.primaryKey)
                .append("\n")
                .append("title        : ")
                .append(book!!.title)
                .append("\n")
                .append("contentOwner : ")
                .append(book!!.content_owner)
                .append("\n")
                .append("state        : ")
                .append(book!!.book_state)
                .append("\n")
                .append("storageID    : ")
                .append(book!!.storage_id)
                .append("\n")
                .append("storagePath  : ")
                .append(book!!.storage_path)

            logVerbose("$csb")
            csb.setLength(0)
            count++
        }
        logVerbose("entry num : " + count)
        logVerbose("----------------------------- (external) book.db end ----")
    }

    companion object {

        const val LOG_TAG = "ExternalBookDbOperation"
        @JvmField
        var instance: ExternalBookDbOperation? = null
        @JvmStatic
        @Synchronized
        fun getInstance(): ExternalBookDbOperation? {
            if (instance == null) {
                instance = ExternalBookDbOperation()
            }
            return instance
        }
    }
}
