/*
 * Stores book thumbnails as rows in a SQLite table inside thumbnails.db and keeps each image as a
 * file named by the row's _id in the reader folder's thumbnail directory. getInstance hands out
 * one shared object, and initThumbnailDB must run first to open or create the database, because
 * almost every other method uses the inherited database field and many dereference it with !!.
 * Writes go to the table first and then to disk through writeThumbnailToDisk and
 * getBookThumbnailFilename, while reads find the row id and load the matching file.
 * closeThumbnailDB and removeThumbnails tear the store down and clear the shared instance, so the
 * next getInstance builds a fresh object.
 */
package com.draratro.drbd.mobile.reader.librarycode.db

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.text.TextUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.draratro.drbd.java.util.TimeUtil
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener
import com.draratro.drbd.reader.android.util.LogAdapter
import com.draratro.drbd.reader.android.util.ReaderFileSystem
import java.io.File
import java.io.FileOutputStream
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil
import app.library.DefaultThumbnails
import app.resources.ErrorLogUtil

/**
 * The constructor is private, so the companion's getInstance is the only way to get an instance;
 * it also stores that instance in a public field that closeThumbnailDB resets to null.
 */
class ThumbnailDbOperation private constructor() : BaseDbOperation() {
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        throw CloneNotSupportedException()
    }

    /**
     * Deletes every thumbnail row for one book, then its image files. The ids are collected before
     * the delete because the files are named by _id and the rows are gone afterwards. Any failure
     * is logged and reported to Crashlytics, never thrown.
     */
    private fun removeThumbnail(booksDbId: Int) {
        try {
            // get list of thumbnail ids
            val ids: MutableSet<Int?> = HashSet()
            var cursor: Cursor? = null
            try {
                cursor = database!!.rawQuery(
                    "SELECT _id FROM thumbnails WHERE books_db_id = ?",
                    arrayOf(booksDbId.toString()))
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getInt(0))
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                LogAdapter.error(TAG,
                    "removeThumbnail: Error fetching thumbnails to remove from disk",
                    e)
                FirebaseCrashlytics.getInstance().setCustomKey("error",
                    "ThumbnailDbOperation::removeThumbnail exception")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                closeCursor(cursor)
            }

            // delete the book's thumbnail rows, then their images if the counts match
            val deleted = database!!.delete("thumbnails", "books_db_id = ?",
                arrayOf(booksDbId.toString()))
            // Files are deleted only when the row count matches the fetched ids. For example, 3
            // ids fetched and 3 rows deleted removes 3 files, but 3 fetched and 2 deleted removes
            // none and logs the skipped ids.
            if (deleted == ids.size) {
                LogAdapter.verbose(TAG, "removeThumbnail: deleting " + deleted + " thumbnails")
                for (id in ids) {
                    removeThumbnailImage(id)
                }
            } else {
                LogAdapter.warn(TAG,
                    "removeThumbnail: Remove thumbnail from disk aborted -- Mismatch in thumbnails rows deleted Vs number of rows fetched before deleting.")
                LogAdapter.warn(TAG, "removeThumbnail:   -- Following thumbnails skipped: $ids")
            }
        } catch (e: Exception) {
            LogAdapter.error(TAG, "removeThumbnail: Error removing thumbnails.", e)
            FirebaseCrashlytics.getInstance().setCustomKey("error",
                "ThumbnailDbOperation::removeThumbnail exception")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Deletes one image file. A null id throws on the !! and is only logged. The warning covers
     * both a missing file and a delete that returned false.
     */
    private fun removeThumbnailImage(id: Int?) {
        try {
            val file = File(getBookThumbnailFilename(id!!)!!)
            if (file.exists() && file.delete()) {
                LogAdapter.verbose(TAG, "deleteThumbnail: Thumbnail $id deleted: " + file.path);
            } else {
                LogAdapter.warn(TAG,
                    "deleteThumbnail: Thumbnail file not found to delete: " + file.path)
            }
        } catch (e: Exception) {
            LogAdapter.error(TAG, "deleteThumbnail: Error deleting thumbnail with id: $id", e)
        }
    }

    fun getThumbnailImage(book: Book): ByteArray? {
        return getThumbnailImage(book.getPrimaryKey())
    }

    /**
     * Returns the image bytes for a book's first thumbnail row, or null when the database is not
     * open or the query returns no cursor.
     */
    fun getThumbnailImage(booksDbId: Int): ByteArray? {
        if (database == null) {
            return null
        }
        var cursor: Cursor? = null
        // -1 stays when no row matches or the query throws; getBookThumbnailFilename turns any
        // negative id into a null filename before it reaches DefaultThumbnails.readBytes.
        var thumbnailId = -1
        try {
            cursor = database!!.rawQuery(
                "SELECT _id FROM thumbnails WHERE books_db_id = ?",
                arrayOf(booksDbId.toString()))
            if (cursor == null) {
                return null
            }
            // Only the first matching row is used when a book has several.
            if (cursor.count > 0 && cursor.moveToNext()) {
                thumbnailId = cursor.getInt(0)
            }
        } catch (e: Exception) {
            LogAdapter.error(TAG, "Exception: ${e.message}")
        } finally {
            if (cursor != null) cursor.close()
        }
        return DefaultThumbnails.readBytes(getBookThumbnailFilename(thumbnailId))
    }

    /**
     * Closes a cursor that may be null, and logs any close error instead of letting it escape a
     * finally block.
     */
    private fun closeCursor(cursor: Cursor?) {
        try {
            if (cursor != null) {
                cursor.close()
            }
        } catch (e: Exception) {
            ErrorLogUtil.appendAndLogError(e,
                StringBuilder("closing cursor: caught exception: "),
                TAG,
                e)
        }
    }

    /**
     * Wraps a single thumbnail in a list so it goes through the same transactional path as a
     * batch.
     */
    fun addThumbnail(thumbnail: Thumbnail, multipart: Boolean): Boolean {
        val thumbnails = ArrayList<Thumbnail>()
        thumbnails.add(thumbnail)
        return addThumbnails(thumbnails, multipart)
    }

    /**
     * Inserts or updates each thumbnail by primary key inside one transaction and writes its image
     * to disk. Returns false if any step throws or ending the transaction fails, true otherwise.
     * When multipart is set, listeners are notified only after success.
     */
    fun addThumbnails(thumbnails: List<Thumbnail>, multipart: Boolean): Boolean {
        // Declared outside the loop so the catch block can log which thumbnail was being processed
        // when the failure happened.
        var thumbnail: Thumbnail? = null
        val startTime = SystemClock.uptimeMillis()
        try {
            // write all thumbnails in one transaction
            database!!.beginTransaction()
            val size = thumbnails.size
            for (i in 0 until size) {
                thumbnail = thumbnails[i]
                val values = ContentValues()
                thumbnail.serializeValues(values)
                LogAdapter.verbose(TAG, "addThumbnails: $values")
                val updated: MutableList<Int> = ArrayList()
                val clause = "_id = ?"
                val clauseParam = arrayOf(thumbnail.primaryKey.toString())
                var cursor: Cursor? = null
                val query = "SELECT * FROM thumbnails WHERE $clause"
                LogAdapter.verbose(TAG, "addThumbnails: $query")
                // A row already exists when its _id equals the thumbnail's current primaryKey. An
                // unsaved thumbnail usually has no matching key and so takes the insert branch.
                cursor = database!!.rawQuery(query, clauseParam)
                try {
                    if (cursor != null && cursor.moveToNext()) {
                        do {
                            // An image write failure for an existing row is logged here and does
                            // not abort the batch or the row update.
                            try {
                                writeThumbnailToDisk(cursor.getInt(0), thumbnail.frontcover)
                                LogAdapter.verbose(TAG,
                                    "addThumbnails: " + cursor.getInt(0) + ", " + cursor.getString(
                                        1))
                            } catch (e: Exception) {
                                LogAdapter.error(TAG,
                                    "Exception while updating thumbnail to file",
                                    e)
                            }
                        } while (cursor.moveToNext())
                        // The row update runs once, after the loop over matching rows, with the
                        // same clause that selected them.
                        database!!.update("thumbnails", values, clause, clauseParam)
                    } else {
                        // db insert
                        LogAdapter.verbose(TAG, "addThumbnails: inserting thumbnail: $thumbnail")
                        // insert returns the new rowid, or -1 on failure. That value becomes the
                        // primary key, so the image is written only for a positive id, e.g. row 45
                        // writes file 45 and -1 writes nothing.
                        val row = database!!.insert("thumbnails", null, values).toInt()
                        thumbnail.primaryKey = row
                        if (thumbnail.primaryKey > 0) {
                            writeThumbnailToDisk(thumbnail)
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close()
                    }
                }
            }
            // Without this call, endTransaction in the finally block rolls back every row of the
            // batch. Image files already written stay on disk.
            database!!.setTransactionSuccessful()
        } catch (e: Exception) {
            LogAdapter.error(TAG, "addThumbnails: Exception on thumbnail [0] $thumbnail", e)
            val appContext = ClientConfigMgr.getAppContext()
            // The storage mode and, in legacy mode, the write permission are attached to the crash
            // report to help tell storage failures apart.
            val isExternalStorage = StorageUtil.isLegacyStorage(appContext)
            FirebaseCrashlytics.getInstance().setCustomKey("error",
                "ThumbnailDbOperation::addThumbnails exception")
            FirebaseCrashlytics.getInstance().setCustomKey("storageMode",
                if (isExternalStorage) "legacy" else "scoped")
            if (isExternalStorage) {
                val canWrite = appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                FirebaseCrashlytics.getInstance()
                    .setCustomKey("writable(legacy)", if (canWrite) "yes" else "no")
            }
            FirebaseCrashlytics.getInstance().recordException(e)
            return false
        } finally {
            try {
                // Checking inTransaction avoids calling endTransaction when beginTransaction
                // itself threw.
                if (database!!.inTransaction()) {
                    database!!.endTransaction()
                }
                val endTime = SystemClock.uptimeMillis()
                val duration = endTime - startTime
                LogAdapter.verbose(TAG,
                    "addThumbnails: saved " + thumbnails.size + " thumbnails [" + TimeUtil.formatMilliseconds(
                        duration) + " seconds]")
            } catch (e: Exception) {
                LogAdapter.error(TAG,
                    "addThumbnails: Exception thrown from SQLiteDatabase.endTransaction()",
                    e)
                // Returning from finally overrides the earlier return value, so an endTransaction
                // failure reports false even after a successful loop.
                return false
            }
        }

        // notify listener
        if (multipart) {
            // Each saved thumbnail's book is looked up by booksDbId; thumbnails whose book is
            // missing are skipped silently.
            for (t in thumbnails) {
                val book = BookDbOperation.getInstance()
                    .getBookByPrimaryKey(t.booksDbId.toString())
                if (book != null) {
                    book.setOpcode(3)
                    DbListener.getInstance().callUpdateListener(book, 1)
                }
            }
        }
        return true
    }


    /**
     * Rewrites the row whose _id equals the thumbnail's primaryKey and returns the number of rows
     * changed, which is 0 when no such row exists. Image files are not touched.
     */
    fun updateThumbnail(thumbnail: Thumbnail): Int {
        val values = ContentValues()
        thumbnail.serializeValues(values)
        val clause = "_id =?"
        val clauseParam = arrayOf(thumbnail.primaryKey.toString())
        return database!!.update("thumbnails", values, clause, clauseParam)
    }

    // Replaces the stored path oldPath with newPath
    fun updateThumbnailByPath(oldPath: String, newPath: String) {
        // Every row whose path equals oldPath is changed, not just the first one.
        database!!.execSQL("UPDATE thumbnails SET $PATH=? WHERE $PATH=?",
            arrayOf(newPath, oldPath))
    }

    fun removeThumbnail(book: Book) {
        removeThumbnail(book.getPrimaryKey())
    }

    /**
     * Deletes all thumbnail storage: it closes the database first so the file is not open while
     * deleted, then removes thumbnails.db and each regular file in the thumbnail directory.
     * Subdirectories are left in place, and delete results are not checked.
     */
    fun removeThumbnails() {
        if (database != null) closeThumbnailDB()
        var file = File(ReaderFileSystem.getReaderFolderPath(
            ClientConfigMgr.getAppContext()) + "/thumbnails.db")
        if (file.exists()) file.delete()
        file = File(ReaderFileSystem.getReaderFolderPath(
            ClientConfigMgr.getAppContext()) + "//_book_thumbnails")
        if (file.exists() && file.isDirectory) {
            val thumbDirFiles = file.listFiles()
            if (thumbDirFiles != null) {
                for (f in thumbDirFiles.indices) {
                    if (thumbDirFiles[f]!!.isFile)
                        thumbDirFiles[f]!!.delete()
                }
            }
        }
    }

    /**
     * Closes the database under this object's lock and then under the database object's lock, so
     * it waits for cleanUpDB and updateThumbnailDb_addBookDbId, which also lock the database.
     * Clearing instance makes the next getInstance create a new object that has to be initialized
     * again.
     */
    @Synchronized
    fun closeThumbnailDB() {
        try {
            if (database == null) {
                return
            }
            synchronized(database!!) {
                try {
                    database!!.close()
                } catch (e: Exception) {
                    LogAdapter.error(TAG, "closing database: caught exception: $e", e)
                }
            }
            instance = null
        } catch (e2: Exception) {
            LogAdapter.error(TAG, e2.toString(), e2)
        }
    }

    /**
     * Checks whether any row exists for the thumbnail's book (booksDbId), not whether this
     * particular thumbnail's row exists. Returns false when the database is closed or the query
     * fails.
     */
    fun hasThumbnail(t: Thumbnail): Boolean {
        if (database == null) return false
        var hasThumbnail = false
        try {
            val cursor = database!!.rawQuery(
                "SELECT 1 FROM thumbnails WHERE books_db_id = ?",
                arrayOf(t.booksDbId.toString()))
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    hasThumbnail = true
                }
            } finally {
                cursor?.close()
            }
        } catch (e: Exception) {
            ErrorLogUtil.logException(e, StringBuilder("Exception: "), TAG)
        }
        return hasThumbnail
    }

    /**
     * Empties the table while holding the database lock. Image files on disk are left as they are.
     */
    fun cleanUpDB() {
        if (database == null) return
        synchronized(database!!) {
            LogAdapter.verbose(TAG, "cleanUpDB() ")
            try {
                database!!.delete("thumbnails", null, null)
            } catch (e: Exception) {
                LogAdapter.error(TAG, " cleanUpDB Exception " + e.toString(), e)
            }
        }
    }

    /**
     * Drops thumbnails, rows and image files, whose book no longer exists in the books database. A
     * book with several rows triggers removeThumbnail once per row; after the first call the
     * others find nothing to delete.
     */
    fun postLogoutProc() {
        val cursor = database!!.query("thumbnails", null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    val t = Thumbnail(cursor)
                    val book = BookDbOperation.getInstance()
                        .getBookByPrimaryKey(t.booksDbId.toString())
                    if (book == null) {
                        removeThumbnail(t.booksDbId)
                    }
                } while (cursor.moveToNext())
            }
        } finally {
            cursor.close()
        }
    }

    /**
     * Acts only on books flagged as unlinked. It clears entitlement_id and copies the book's
     * storage path onto the rows whose id column equals book.bookid, and warns unless exactly one
     * row changed.
     */
    fun convertToUnlinked(book: Book) {
        LogAdapter.debug(TAG, "convertToUnlinked()")
        if (!book.isContentOwner_Unlinked) {
            LogAdapter.error(TAG, "book is not unlinked : ${book.title}")
            return
        }

        val clause = "sony_id = ?"
        val clauseParam = arrayOf(book.bookid)

        // clear the entitlement id and store the book's storage path
        val values = ContentValues()
        values.putNull("entitlement_id")
        values.put("path", book.storage_path)
        val updated = database!!.update("thumbnails", values, clause, clauseParam)

        if (updated != 1) {
            LogAdapter.warn(TAG, "update failed: $updated rows")
        }
    }

    /**
     * Deletes all rows of the thumbnails table.
     */
    fun deleteAll() {
        try {
            // Passing "1" as the where clause deletes every row and still returns the row count,
            // which is then logged.
            val deleted = database!!.delete("thumbnails", "1", null)
            LogAdapter.debug(TAG, "deleteAll: deleted $deleted thumbnails")
        } catch (e: Exception) {
            ErrorLogUtil.logException(e, StringBuilder("Exception: "), TAG)
        }
    }

    /**
     * Writes the front covers stored in the thumbnails table to disk.
     */
    fun moveThumbnailsToDisk() {
        // Copies each stored front cover blob into its image file named by _id. An exception stops
        // the loop, so later rows are not written.
        var cursor: Cursor? = null
        try {
            cursor = database!!.rawQuery("SELECT _id, frontcover FROM thumbnails",
                null)
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    writeThumbnailToDisk(
                        cursor.getInt(cursorColumnIndex_0_PRIMARYKEY),
                        cursor.getBlob(cursorColumnIndex_1_FRONTCOVER))
                }
            }
        } catch (e: Exception) {
            LogAdapter.error(TAG, "Error moving thumbnails to disk", e)
        } finally {
            closeCursor(cursor)
        }
    }

    /**
     * This method is used to write a thumbnail into the disk.
     */
    private fun writeThumbnailToDisk(thumbnail: Thumbnail) {
        LogAdapter.verbose(TAG, "writeThumbnailToDisk(Thumbnail thumbnail)")
        writeThumbnailToDisk(thumbnail.primaryKey, thumbnail.frontcover)
    }

    /**
     * Opens thumbnails.db in the reader folder and creates the folder if it is missing. If the
     * folder cannot be created it returns and leaves database as it was. Schema version 23 is the
     * target for both new and existing files.
     */
    @Synchronized
    fun initThumbnailDB(context: Context) {
        val readerfolderpath = File(ReaderFileSystem.getReaderFolderPath(context))
        if (!readerfolderpath.exists()) {
            var pathCreated = false
            pathCreated = readerfolderpath.mkdirs()
            if (!pathCreated) {
                LogAdapter.error(TAG,
                    "[" + readerfolderpath.path + "] : Target directory can not be created")
                FirebaseCrashlytics.getInstance().log(
                    "ThumbnailDbOperation::initThumbnailDB: Target directory can not be created: " + readerfolderpath.path)
                return
            }
        }
        val dbFullFlieName = File(readerfolderpath, "thumbnails.db")
        if (dbFullFlieName.exists()) {
            try {
                database = SQLiteDatabase.openOrCreateDatabase(dbFullFlieName, null)
                val version = database!!.version

                // need to upgrade database.
                LogAdapter.verbose(TAG,
                    "initThumbnailDB: opening database at $version, new version: 23")
                // Older files are brought up to CREATE_TABLE_THUMBNAILS through upgradeTable
                // before the version is stamped. A file with a newer version is only logged and
                // opened as it is.
                if (version < 23) {
                    upgradeTable(database!!, "thumbnails", CREATE_TABLE_THUMBNAILS)
                    database!!.version = 23
                } else if (23 < version) {
                    LogAdapter.verbose(TAG, "initThumbnailDB: newer db found!")
                }
            } catch (e: Exception) {
                LogAdapter.error(TAG, "initThumbnailDB: open External Database exception", e)
                FirebaseCrashlytics.getInstance().log(
                    "ThumbnailDbOperation::initThumbnailDB: open External Database exception: ${e.message}")
                val appContext = ClientConfigMgr.getAppContext()
                val isExternalStorage = StorageUtil.isLegacyStorage(appContext)
                FirebaseCrashlytics.getInstance().setCustomKey("error",
                    "ThumbnailDbOperation::initThumbnailDB open exception")
                FirebaseCrashlytics.getInstance().setCustomKey("storageMode",
                    if (isExternalStorage) "legacy" else "scoped")
                if (isExternalStorage) {
                    val canWrite = appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    FirebaseCrashlytics.getInstance()
                        .setCustomKey("writable(legacy)", if (canWrite) "yes" else "no")
                }
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } else {
            LogAdapter.verbose(TAG, "initThumbnailDB: creating database at $dbFullFlieName")
            try {
                database = SQLiteDatabase.openOrCreateDatabase(dbFullFlieName, null)
                // The table is created right after opening so that the version number set next
                // matches the schema actually present.
                database!!.execSQL(CREATE_TABLE_THUMBNAILS)
                database!!.version = 23
            } catch (e: Exception) {
                LogAdapter.error(TAG,
                    "initThumbnailDB: create External Database exception : " + e.message)
                FirebaseCrashlytics.getInstance().log(
                    "ThumbnailDbOperation::initThumbnailDB: create External Database exception: ${e.message}")
                val appContext = ClientConfigMgr.getAppContext()
                val isExternalStorage = StorageUtil.isLegacyStorage(appContext)
                FirebaseCrashlytics.getInstance().setCustomKey("error",
                    "ThumbnailDbOperation::initThumbnailDB create exception")
                FirebaseCrashlytics.getInstance().setCustomKey("storageMode",
                    if (isExternalStorage) "legacy" else "scoped")
                if (isExternalStorage) {
                    val canWrite = appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    FirebaseCrashlytics.getInstance()
                        .setCustomKey("writable(legacy)", if (canWrite) "yes" else "no")
                }
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Fills in books_db_id for rows still at the column default of 0. It looks for the book by the
     * id column first, then by relative path, then by entitlement id, and takes the first
     * non-empty key it finds.
     */
    fun updateThumbnailDb_addBookDbId() {
        if (database == null) return
        synchronized(database!!) {
            val cursor =
                database!!.query("thumbnails", null, null, null, null, null, null)
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val booksDbId = cursor.getInt(cursor.getColumnIndex("books_db_id"))
                        // Rows that already have a book id are skipped, so running this method
                        // again only revisits rows that had no match before.
                        if (booksDbId == 0) {
                            val sonyId = cursor.getString(cursor.getColumnIndex("sony_id"))
                            val entitlementId = cursor.getString(cursor.getColumnIndex("entitlement_id"))
                            val path = cursor.getString(cursor.getColumnIndex("path"))
                            val op = BookDbOperation.getInstance()
                            var book: Book? = null
                            if (!TextUtils.isEmpty(sonyId)) {
                                book = op.getBookByID(sonyId)
                            } else if (!TextUtils.isEmpty(path)) {
                                book = op.getBookByRelativePath(path, 0)
                            } else if (!TextUtils.isEmpty(entitlementId)) {
                                val query = "SELECT * FROM books WHERE entitlementbookid = ?"
                                book = op.getBook(query, entitlementId)
                            }
                            // Rows with no matching book keep 0 and are tried again on the next
                            // run.
                            if (book != null) {
                                val thumbnail = Thumbnail(cursor)
                                thumbnail.booksDbId = book.primaryKey
                                // clears the sonyId, entitlementId, and path
                                thumbnail.setEntitlementId("")
                                thumbnail.path = ""
                                thumbnail.setSonyId("")
                                val values = ContentValues()
                                thumbnail.serializeValues(values)
                                database!!.update("thumbnails",
                                    values,
                                    "_id = ?",
                                    arrayOf(thumbnail.primaryKey.toString()))
                            }
                        } // else no work necessary
                    } while (cursor.moveToNext())
                }
            } finally {
                if (cursor != null) cursor.close()
            }
        }
    }

    companion object {
        @JvmField
        var instance: ThumbnailDbOperation? = null

        /**
         * Creates the instance lazily under the companion's lock. It does not open the database;
         * initThumbnailDB still has to be called on the returned object.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): ThumbnailDbOperation {
            if (instance == null) {
                instance = ThumbnailDbOperation()
            }
            return instance!!
        }

        private const val TAG = "ThumbnailDbOperation"
        const val PATH = "path"
        const val DEFAULT_THUMBNAIL_DIR = "_book_thumbnails"
        /**
         * The books_db_id default of 0 is what updateThumbnailDb_addBookDbId treats as "not yet
         * linked to a book".
         */
        const val CREATE_TABLE_THUMBNAILS = "CREATE TABLE IF NOT EXISTS " + "thumbnails" + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "sony_id TEXT COLLATE NOCASE," +
                "entitlement_id TEXT," + "path TEXT," + "books_db_id" + " INTEGER DEFAULT 0" + ");"

        /** Column numbers of the _id, frontcover query in moveThumbnailsToDisk.  */
        const val cursorColumnIndex_0_PRIMARYKEY = 0
        const val cursorColumnIndex_1_FRONTCOVER = 1

        /**
         * Writes a thumbnail image to the thumbnails folder, one file per thumbnail named by
         * its primary key, e.g. Reader/_book_thumbnails/45
         *
         * @param thumbnailId The thumbnail's primary key
         * @param frontcover  The image bytes
         */
        @JvmStatic
        fun writeThumbnailToDisk(thumbnailId: Int, frontcover: ByteArray?) {
            LogAdapter.verbose(TAG, "writeThumbnailToDisk(int primaryKey, byte[] data)")
            val filename = getBookThumbnailFilename(thumbnailId)
            // Nothing is written when the id is negative, since the filename is then null, or when
            // the cover bytes are null. An existing file with the same name is overwritten.
            if (!TextUtils.isEmpty(filename) && frontcover != null) {
                var out: FileOutputStream? = null
                try {
                    out = FileOutputStream(filename)
                    out.write(frontcover)
                } catch (e: Exception) {
                    LogAdapter.error("a3", "writeFile()", e)
                    val appContext = ClientConfigMgr.getAppContext()
                    val isExternalStorage = StorageUtil.isLegacyStorage(appContext)
                    FirebaseCrashlytics.getInstance()
                        .setCustomKey("error", "ThumbnailUtil::writeFile exception")
                    FirebaseCrashlytics.getInstance()
                        .setCustomKey("storageMode", if (isExternalStorage) "legacy" else "scoped")
                    if (isExternalStorage) {
                        val canWrite = appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        FirebaseCrashlytics.getInstance()
                            .setCustomKey("writable(legacy)", if (canWrite) "yes" else "no")
                    }
                    FirebaseCrashlytics.getInstance().recordException(e)
                } finally {
                    // The stream is closed even when the write fails partway.
                    DefaultThumbnails.closeQuietly(out)
                }
            }
        }

        /**
         * Recomputed on each access, and mkdirs recreates the directory if it was deleted, for
         * example by removeThumbnails. An existing directory is left as is.
         */
        private val bookThumbnailDirectory: String
            get() {
                val dir =
                    File(ReaderFileSystem.getReaderFolderPath(ClientConfigMgr.getAppContext()) + "/" + DEFAULT_THUMBNAIL_DIR)
                dir.mkdirs()
                return dir.path
            }

        /**
         * Builds the image path from the thumbnail's row id, e.g. id 7 gives "<thumbnail dir>/7".
         * Any negative id, including the -1 sentinel from getThumbnailImage, returns null.
         */
        private fun getBookThumbnailFilename(thumbnailId: Int): String? {
            val filepath = bookThumbnailDirectory
            if (!TextUtils.isEmpty(filepath) && thumbnailId >= 0) {
                return "$filepath/$thumbnailId"
            }
            return null
        }
    }
}
