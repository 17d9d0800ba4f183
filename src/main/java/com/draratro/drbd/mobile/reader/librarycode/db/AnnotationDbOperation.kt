/*
 * Keeps a single SQLite table of reader annotations in annotations.db inside the reader folder,
 * behind a lazily created singleton. initAnnotationDB opens or creates the file and brings its
 * schema up to DBVersions.ANNOTATION_DB_VERSION, and the other methods use the inherited database
 * field with !!, so they need it to have run first. Most reads and writes are serialized on the
 * shared lock object. add, update and delete can also queue a BookmarksIf task on
 * ExternalTaskScheduler before they change the local row. The upgrade helpers rewrite stored rows
 * in place, and two of them post progress text to a dialog on the UI thread.
 */
package com.draratro.drbd.mobile.reader.librarycode.db

import android.Manifest
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.draratro.drbd.mobile.reader.librarycode.activities.UpgradeActivity
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr
import com.draratro.drbd.mobile.reader.librarycode.externalif.BookmarksIf
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler
import com.draratro.drbd.reader.android.util.LogAdapter
import com.draratro.drbd.reader.android.util.ReaderFileSystem
import app.storage.ContentFileManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil
import com.draratro.drbd.tablet.reader.st.other.summary.SummaryMarkupInfo
import app.resources.ErrorLogUtil

/**
 * Database operations on the annotations table.
 */
class AnnotationDbOperation private constructor() : BaseDbOperation() {
    /**
     * initAnnotationDB compares this value with the SQLite version stored in the file. Raising it
     * makes every older existing file go through BaseDbOperation.upgradeTable once, and the file
     * is then stamped with the new number.
     */
    class DBVersions {
        companion object {
            /**
             * This is the current version.
             */
            const val ANNOTATION_DB_VERSION = 26
        }
    }

    /* synchronize access */
    @JvmField
    val lock = Any()

    /**
     * Failures while closing are logged and swallowed, so the finally blocks that call this never
     * throw over the query's own result or exception.
     */
    private fun closeCursor(cursor: Cursor?) {
        try {
            cursor?.close()
        } catch (ex: Exception) {
            LogAdapter.error(TAG, "closeCursor: Exception", ex)
        }
    }

    // Prefixes the position with '#' and terminates it with a NUL byte
    private fun convertPictorialFormat_to_ReaderDbFormat(origString: String): ByteArray? {
        // For example, "epubcfi(/6/4)" becomes '#', then the 13 UTF-8 bytes of the string, then a
        // 0 byte, which is 15 bytes in all. Null is returned only when the stream reports an
        // IOException.
        var outStream: ByteArrayOutputStream? = null

        try {
            outStream = ByteArrayOutputStream()
            // The '#' prefix is the form that fixPositionFormat tests for before it treats a
            // position as already converted.
            outStream.write('#'.code)
            outStream.write(origString.toByteArray())
            outStream.write(0)
            val outArray = outStream.toByteArray()
            outStream.close()
            return outArray
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return null
    }

    // Looks up an annotation of the given book by its markup ID
    private fun getAnnotationByBookmarkId(booksDBID: Int, BookmarkId: String?): Annotation? {
        // The markupid match is scoped to one book through books_db_id, and only the first
        // matching row is returned. update also passes a local ID here, so local IDs are matched
        // against the markupid column as well.
        return getAnnotation("books_db_id = ? AND markupid = ?", arrayOf(booksDBID.toString(), BookmarkId))
    }

    // Replaces the whole row and stores the resulting row id as the primary key
    private fun updateRawRow(otherAnno: Annotation): Boolean {

        // Unlike add and update, this never queues a server sync. It is used only by the bulk
        // upgrade loops.
        val sTag = "updateRawRow() getBookmark_id: " + otherAnno.getBookmark_id()

        synchronized(lock) {
            LogAdapter.debug(TAG, sTag)

            return try {
                val values = ContentValues()

                otherAnno.serializeValues(values)

                // REPLACE deletes and reinserts a row when the serialized values collide on _id.
                // The returned row id is written back so the in-memory annotation keeps pointing
                // at the stored row.
                otherAnno.setPrimaryKey(database!!.replaceOrThrow("annotations", null, values).toInt())

                true
            } catch (e: Exception) {
                LogAdapter.error(TAG, "SQLException: $sTag \n$e")
                false
            }
        }
    }

    /**
     * This holds the instance monitor and then the database object's monitor, not lock. Errors are
     * logged rather than thrown.
     */
    @Synchronized
    fun closeAnnotationDB() {
        try {
            if (null == database)
                return
            synchronized(database!!) {
                try {
                    if (null != database) {
                        database!!.close()
                    }
                } catch (ex: Exception) {
                    LogAdapter.error(TAG, "closeAnnotationDB: Exception", ex)
                }
            }
            // Clearing the singleton makes the next getInstance call build a new object.
            instance = null
        } catch (ex: Exception) {
            LogAdapter.error(TAG, "closeAnnotationDB: Exception", ex)
        }
    }

    /**
     * Each markup of every listed book is deleted with doSync false, so no server task is queued.
     * Each deletion goes through delete, which takes lock per row.
     */
    fun deleteForSonyBooks() {
        LogAdapter.debug(TAG, "deleteAnnotationsForSonyBooks()")
        val all: ArrayList<Book> = BookDbOperation.getInstance().allSonyBooks
        if (all.size > 0) {
            for (book in all) {
                val vector: ArrayList<Annotation> = book.allMarkupVector
                if (all.size > 0) {
                    for (markup in vector) {
                        delete(markup, false, book)
                    }
                }
            }
        }
    }

    /**
     * @return True if the annotation already exists or the insertion was successful, otherwise false.
     */
    fun add(anno: Annotation, doSync: Boolean, aBook: Book?): Boolean {
        // If a row with the same book and markupid already exists, this returns true with no
        // insert and no sync task. For example, adding the same bookmark twice leaves one row.
        var result = false
        val existingAnnotation: Annotation? = getAnnotationByBookmarkId(anno.getBooksDbId(), anno.getBookmark_id())
        if (existingAnnotation != null) {
            LogAdapter.verbose(TAG, "add: Annotation is already Exist")
            return true
        }
        // The sync task is queued before the local insert, so it is queued even when the insert
        // later fails.
        if (doSync) {
            // Indicate that the annotation must be synced with the server
            anno.setSync_status("true")
            val bookmarksIf = BookmarksIf()
            bookmarksIf.setAnn(anno)
            bookmarksIf.setmAnnotationDbOperation(this)
            // add uses opcode 1, update uses 2 and delete uses 3. The annotation itself and this
            // operation object travel with the task.
            bookmarksIf.setOpcode(1)
            bookmarksIf.setBook(aBook)
            // Add a request to store this bookmark on the server
            val task = ExternalTask(2)
            task.setObj(bookmarksIf)
            ExternalTaskScheduler.getInstance().addTask(task)
        }
        synchronized(lock) {
            LogAdapter.verbose(TAG, "add(): getBookmark_id " + anno.getBookmark_id() + " sync " + doSync + " anno type " + anno.getAnno_type())
            try {
                val values = ContentValues()
                anno.serializeValues(values)
                LogAdapter.debug(TAG, "add: $values")
                // insertOrThrow raises on a constraint failure instead of returning -1. The
                // failure is caught below, reported to Crashlytics, and turned into false.
                database!!.insertOrThrow("annotations", null, values)
                result = true
            } catch (e: Exception) {
                LogAdapter.error(TAG, "add: Exception", e)
                FirebaseCrashlytics.getInstance().setCustomKey("error", "AnnotationDbOperation::add exception")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        return result
    }

    /**
     * Use this for non, user-initiated DB operations.
     */
    fun plainDelete(table: String?, where: String?, argsArr: Array<String?>?): Int {
        // There is no try here, so SQLite exceptions reach the caller. A null table fails on the
        // !! before any query runs.
        synchronized(lock) {
            return database!!.delete(table!!, where, argsArr)
        }
    }

    /**
     * Use this for non, user-initiated DB operations.
     */
    fun plainInsert(table: String?, nullColumnHack: String?, values: ContentValues?): Long {
        // SQLiteDatabase.insert returns -1 on failure rather than throwing.
        synchronized(lock) {
            return database!!.insert(table!!, nullColumnHack, values)
        }
    }

    /**
     * Use this for non, user-initiated DB operations.
     */
    fun plainQuery(table: String?, columns: Array<String?>?, selection: String?, selectionArgs: Array<String?>?, groupBy: String?, having: String?, orderBy: String?): Cursor? {
        // The cursor is returned open and is read after lock has been released, and the caller is
        // responsible for closing it.
        synchronized(lock) { return database!!.query(table!!, columns, selection, selectionArgs, groupBy, having, orderBy) }
    }

    /**
     * A row is deleted when its books_db_id has no book record, or when the book's file is missing
     * at its absolute path. The rows come from a snapshot list taken by getAll. The deletes run
     * outside lock and queue no server sync.
     */
    fun deleteOrphanMarkup() {
        val all: ArrayList<Annotation>? = getAll()
        if (all != null) {
            for (anno in all) {
                val book: Book? = BookDbOperation.getInstance().getBookByPrimaryKey(anno.getBooksDbId().toString())
                if (book == null || !File(book.getAbsolutePath(ClientConfigMgr.getAppContext())).exists()) {
                    val msg = "deleteOrphanMarkup: deleting annotation whose book does not exist: "+ anno.getBookpath()
                    LogAdapter.verbose(TAG, msg)
                    database!!.delete("annotations", "_id = ?", arrayOf(anno.getPrimaryKey().toString()))
                }
            }
        }
    }

    /**
     * Every annotation of the book is removed in one statement keyed on books_db_id. A null book
     * does nothing, and errors are logged and reported but not thrown.
     */
    fun deleteAnnotation(aBook: Book?) {
        if (aBook != null) {
            synchronized(lock) {
                try {
                    database!!.delete("annotations", "books_db_id = ?", arrayOf(aBook.getPrimaryKey().toString()))
                } catch (ex: Exception) {
                    LogAdapter.error(TAG, "deleteAnnotation: exception : " + ex.message)
                    FirebaseCrashlytics.getInstance().setCustomKey("error", "AnnotationDbOperation::deleteAnnotation exception")
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
            }
        }
    }

    /**
     * Deletes by _id without taking lock. updateAnnotationDb_addBookDbId calls it while that
     * method holds the database object's monitor.
     */
    private fun deleteAnnotation(ann: Annotation) {
        try {
            database!!.delete("annotations", "_id = ?", arrayOf(ann.getPrimaryKey().toString()))
        } catch (ex: Exception) {
            LogAdapter.error(TAG, "deleteAnnotation: exception : " + ex.message)
            FirebaseCrashlytics.getInstance().setCustomKey("error", "AnnotationDbOperation::deleteAnnotation exception")
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    /**
     * Converts the stored book path of every annotation and reports the progress on the dialog.
     */
    fun fixBookPaths(activity: UpgradeActivity, progressDialog: ProgressDialog, message: String) {
        // Each annotation that has a non-empty book path gets the path from
        // ContentFileManager.convertBookPath and is rewritten through updateRawRow. A failure on
        // one row is logged and the loop moves on. A progress message is posted for every row,
        // including rows that were skipped.
        val annotations: ArrayList<Annotation>? = getAll()
        var count = 0
        var numAnots = 0
        if (annotations.also { numAnots = it!!.size } != null) {
            var anno: Annotation
            var origPath: String?
            var dbBookPath: String?
            var progressMsg: String
                for (i in 0 until numAnots) {
                    anno = annotations?.get(i)!!
                    origPath = anno.getBookpath()
                    if (!TextUtils.isEmpty(origPath)) {
                        try {
                            dbBookPath = ContentFileManager.convertBookPath(origPath)
                            anno.setBookpath(dbBookPath)
                            updateRawRow(anno)
                        } catch (ex2: Exception) {
                            ErrorLogUtil.logException(ex2, StringBuilder(""), TAG)
                        }
                    }
                    // The format string receives the running count. With a message of "Updating
                    // %d", the third annotation shows "Updating 3".
                    progressMsg = String.format(message, ++count) //showing 1-based numbers
                    // The dialog is updated through runOnUiThread, so this loop itself never
                    // touches the view.
                    activity.runOnUiThread(AnnotationDbOperationClosure(progressDialog, progressMsg))
                }
        }
    }

    /**
     * Strips any prefix before '#' from start positions so that only the epubcfi part remains. For
     * example, "ch1.xhtml#epubcfi(/6/4!/2)  " becomes "epubcfi(/6/4!/2)", with the trailing spaces
     * dropped. A start that is already "#epubcfi(...)" is left alone.
     */
    fun fixPositionFormat(activity: UpgradeActivity, progressDialog: ProgressDialog, message: String) {
        val annotations: ArrayList<Annotation>? = getAll()
        var count = 0
        var numAnots = 0
        if (annotations.also { numAnots = it!!.size } != null) {
            var anno: Annotation
            var dbPosStart: String?
            var dbPosEnd: String?
            var progressMsg: String
                for (i in 0 until numAnots) {
                    anno = annotations!!.get(i)
                    try {
                        val startPos = anno.getStartPos()
                        // Empty or null start positions are skipped, but they still count toward
                        // the progress number.
                        if (null != startPos && startPos.size > 0) {     //look for anno with non-empty rangeStart
                            dbPosStart = String(startPos)
                            // skip if it's already converted; convert if it starts with text and has cfi stuff
                            if (!dbPosStart.matches("^#epubcfi\\(.*\\)$".toRegex()) && dbPosStart.matches("^..*#(epubcfi\\(.*\\)) *$".toRegex())) {
                                anno.setStartPos(dbPosStart.replaceFirst("^..*#(epubcfi\\(.*\\)) *$".toRegex(), "$1").toByteArray())
                                // The end position is handled only when the start was converted.
                                // An end that does not match the pattern is left unchanged,
                                // because replaceFirst then returns the string as is.
                                val endPos = anno.getEnd_pos()
                                if (null != endPos && endPos.size > 0) {
                                    dbPosEnd = String(endPos)
                                    anno.setEnd_pos(dbPosEnd.replaceFirst("^..*#(epubcfi\\(.*\\)) *$".toRegex(), "$1").toByteArray())
                                }
                                // The converted positions start with a bare epubcfi, which is the
                                // form that updateAnnotationDb_fixEpubCfiPrefix rewrites.
                                updateRawRow(anno)
                            }
                        }
                    } catch (ex2: IndexOutOfBoundsException) {
                    }
                    progressMsg = String.format(message, ++count) //showing 1-based numbers
                    // On an IndexOutOfBoundsException the row is left as it was, and its progress
                    // line is still posted.
                    activity.runOnUiThread(AnnotationDbOperationClosure2(progressDialog, progressMsg))
                }
        }
    }

    /**
     * The books that have markups of the given type (1 bookmarks, 2 highlights) with each one's
     * most recent markup of it, the book with the newest markup first.
     */
    fun getSummaryAnnotation(markUpType: Int): ArrayList<SummaryMarkupInfo> {
        // Returns one entry per book. For example, book 5 with rows (_id 9, updated 100) and (_id
        // 12, updated 300) yields (5, 12, 300). If the query fails, the error is logged and the
        // rows read so far are returned.
        val list = ArrayList<SummaryMarkupInfo>()
        synchronized(lock) {
            var cursor: Cursor? = null
            try {
                // With MAX() SQLite takes the row's other columns (_id) from the row holding the maximum
                cursor = database!!.rawQuery("SELECT books_db_id, _id, MAX(updated) FROM annotations WHERE anno_type = ?" +
                        " GROUP BY books_db_id ORDER BY MAX(updated) DESC", arrayOf(markUpType.toString()))
                // The column order is books_db_id, _id, then MAX(updated), which is the order the
                // SummaryMarkupInfo constructor receives them.
                while (cursor.moveToNext()) {
                    list.add(SummaryMarkupInfo(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2)))
                }
            } catch (e: Exception) {
                LogAdapter.error(TAG, "getSummaryAnnotation: Exception", e)
            } finally {
                closeCursor(cursor)
            }
        }
        return list
    }

    /**
     * No selection arguments are passed, so getAnnList's null return cannot happen here. The
     * result is a list that can be empty but is never null.
     */
    fun getAll(): ArrayList<Annotation>? {
        return getAnnList("SELECT * FROM annotations ;", null)
    }

    /**
     * This takes the instance monitor and then lock. A null or empty selection argument returns
     * null before any query, which callers can tell apart from an empty list. A query error is
     * logged and yields the rows read up to that point.
     */
    @Synchronized
    fun getAnnList(sSQL: String, selectionArgs: Array<String?>?): ArrayList<Annotation>? {
        LogAdapter.verbose(TAG, "getAnnList()")
        val nl = ArrayList<Annotation>()
        var ansrcursor: Cursor? = null
        // A rejected selection arg makes the query return null
        if (selectionArgs != null && selectionArgs.size > 0) {
            for (selectionArg in selectionArgs) {
                if (TextUtils.isEmpty(selectionArg)) {
                    return null
                }
            }
        }
        synchronized(lock) {
            try {
                ansrcursor = database!!.rawQuery(sSQL, selectionArgs)
                if (ansrcursor != null) {
                    if (ansrcursor!!.moveToFirst()) {
                        do {
                            // Each row is built through the Annotation cursor constructor, which
                            // reads the current row.
                            nl.add(Annotation(ansrcursor))
                        } while (ansrcursor!!.moveToNext())
                    }
                }

            } catch (e: Exception) {
                LogAdapter.error(TAG, "SQLException: $e")
            } finally {
                closeCursor(ansrcursor)
            }
        }

        return nl
    }

    /**
     * Only the first matching row is used. No match and a query error both give null, and the
     * error is also reported to Crashlytics.
     */
    private fun getAnnotation(where: String?, selectionArgs: Array<String?>?): Annotation? {
        var aText: Annotation? = null
        synchronized(lock) {
            var cursor: Cursor? = null
            try {
                cursor = database!!.query("annotations", null, where, selectionArgs, null, null, null)
                if (null != cursor && cursor.moveToFirst()) {
                    aText = Annotation(cursor)
                }
            } catch (ex: Exception) {
                LogAdapter.error(TAG, "getAnnotation: Exception: where: $where", ex)
                FirebaseCrashlytics.getInstance().setCustomKey("error", "AnnotationDbOperation::getAnnotation exception")
                FirebaseCrashlytics.getInstance().recordException(ex)
            } finally {
                closeCursor(cursor)
            }
        }
        return aText
    }

    /**
     * The string key is bound as a parameter and compared with the integer _id column.
     */
    fun getAnnotation(primaryKey: String): Annotation? {
        return getAnnotation("_id = ?", arrayOf(primaryKey))
    }

    /**
     * @return True if the delete was successful, otherwise false.
     */
    fun delete(anno: Annotation, doSync: Boolean, aBook: Book?): Boolean {
        // The sync task, with opcode 3, is queued before the local delete. The result is true
        // whenever delete does not throw, even if no row had this _id.
        val result = false
        val sTag = "delete(): getBookmark_id:" + anno.getBookmark_id()
        if (doSync) {
            // Indicate that the annotation must be synced with the server
            anno.setSync_status("true")
            val bookmarksIf = BookmarksIf()
            bookmarksIf.setAnn(anno)
            bookmarksIf.setmAnnotationDbOperation(this)
            bookmarksIf.setOpcode(3)
            bookmarksIf.setBook(aBook)
            // Add a request to send this change to the server
            val task = ExternalTask(2)
            task.setObj(bookmarksIf)
            ExternalTaskScheduler.getInstance().addTask(task)
        }
        var result1 = result
        synchronized(lock) {
            LogAdapter.verbose(TAG, sTag)
            result1 = try {
                database!!.delete("annotations", "_id = ?", arrayOf(anno.getPrimaryKey().toString()))
                true
            } catch (e: Exception) {
                LogAdapter.error(TAG, "SQLException: $sTag \n$e")
                false
            }
        }
        return result1
    }

    /**
     * Returns true only when a book record exists at that absolute path and is marked purchased.
     * An unknown path gives false.
     */
    fun getSyncRequest(bookPath: String?): Boolean {
        val book = BookDbOperation.getInstance().getBookByAbsolutePath(bookPath)
        return book?.isIs_purchased() ?: false
    }

    /**
     * Deletes the annotations whose book no longer exists in the book database.
     */
    fun postLogoutProc() {
        // getAll never returns null, so the !! holds. The deletes use doSync false, so no server
        // requests are queued.
        val annotations = getAll()
        val size = annotations!!.size
        for (i in 0 until size) {
            val annotation = annotations[i]
            val book = BookDbOperation.getInstance().getBookByPrimaryKey(annotation.getBooksDbId().toString())
            if (book == null) {
                // The book passed here is always null, because only rows whose book lookup failed
                // reach this call.
                delete(annotation, false, book)
            }
        }
    }

    /**
     * A null book does nothing. Errors are logged but not reported to Crashlytics.
     */
    fun markBookAsUnsynced(aBook: Book?) {
        if (aBook != null) {
            // Clear the pending-sync flag of the annotations
            synchronized(lock) {
                LogAdapter.debug(TAG, "markBookAsUnsynced(): book: " + aBook.getTitle())
                try {
                    val values = ContentValues()
                    values.put("sync_status", "false")
                    // Only the rows of aBook get sync_status "false".
                    database!!.update("annotations", values, "books_db_id = ?", arrayOf(aBook.getPrimaryKey().toString()))
                } catch (ex: Exception) {
                    LogAdapter.error(TAG, "markBookAsUnsynced: Exception", ex)
                }
            }
        }
    }

    /**
     * The database is closed before its file is deleted, which also clears the singleton. The
     * result of File.delete is ignored.
     */
    fun removeAnnotations() {

        // Close the database
        if (null != database) {
            closeAnnotationDB()
        }

        // Remove the DB file
        val reader_folder: String = ReaderFileSystem.getReaderFolderPath(ClientConfigMgr.getAppContext())
        // The path is built from the same folder and file name that initAnnotationDB opens.
        val oldAnnotationDBFile = File("$reader_folder/annotations.db")
        if (oldAnnotationDBFile.exists()) {
            oldAnnotationDBFile.delete()
        }
    }

    /**
     * @return True if the update was successful, otherwise false.
     */
    fun update(anno: Annotation, doSync: Boolean, aBook: Book?): Boolean {
        // The sync task, with opcode 2, is queued before the row is located. It therefore stays
        // queued even when the method returns false below.
        if (doSync) {
            // Indicate that the annotation must be synced with the server
            anno.setSync_status("true")
            val bookmarksIf = BookmarksIf()
            bookmarksIf.setAnn(anno)
            bookmarksIf.setmAnnotationDbOperation(this)
            bookmarksIf.setOpcode(2)
            bookmarksIf.setBook(aBook)
            // Add a request to send this change to the server
            val task = ExternalTask(2)
            task.setObj(bookmarksIf)
            ExternalTaskScheduler.getInstance().addTask(task)
        }
        val primaryKey = anno.getPrimaryKey()
        var result = false
        // A negative primary key means the annotation holds no row id. The row is found by
        // markupid first and then by local ID, and the key of the row found is copied in. For
        // example, an annotation with key -1 and markupid "b7" takes the _id of the row whose book
        // and markupid match.
        if (primaryKey < 0) {
            // Find the stored row by bookmark ID, else by local ID
            LogAdapter.debug(TAG, "update: annotation doesn't have primary key: $anno")
            val bookmarkId = anno.getBookmark_id()
            var existingAnnotation: Annotation? = if (!TextUtils.isEmpty(bookmarkId)) {
                getAnnotationByBookmarkId(anno.getBooksDbId(), bookmarkId)
            } else {
                null
            }
            if (existingAnnotation != null) {
                LogAdapter.debug(TAG, "update: found existing annotation by bookmark ID: $existingAnnotation")
                anno.setPrimaryKey(existingAnnotation.getPrimaryKey())
            } else {
                val localId = anno.getLocal_id()
                if (!TextUtils.isEmpty(localId)) {
                    // The local ID is looked up in the markupid column through the same helper.
                    existingAnnotation = getAnnotationByBookmarkId(anno.getBooksDbId(), localId)
                }
                if (existingAnnotation == null) {
                    LogAdapter.error(TAG, "update: cannot find existing annotation to match: $anno")
                    return false
                }
                LogAdapter.debug(TAG, "update: found existing annotation by local ID: $existingAnnotation")
                anno.setPrimaryKey(existingAnnotation.getPrimaryKey())
            }
        }
        synchronized(lock) {
            try {
                val values = ContentValues()
                anno.serializeValues(values)
                LogAdapter.debug(TAG, "update: $values")
                // Because serializeValues is expected to carry the copied _id, REPLACE overwrites
                // that row instead of adding a second one.
                database!!.replaceOrThrow("annotations", null, values)
                result = true
            } catch (e: Exception) {
                LogAdapter.error(TAG, "update: Exception", e)
                FirebaseCrashlytics.getInstance().setCustomKey("error", "AnnotationDbOperation::update exception")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        return result
    }

    /**
     * Moves the annotations without a book db id to the book matching their stored path,
     * and deletes those for which no book matches.
     */
    fun updateAnnotationDb_addBookDbId() {
        // Serializes on the database object rather than lock, and walks a single cursor over every
        // row. Rows with books_db_id 0, the column default, are matched to a book by their
        // relative path. A match clears bookpath and passes the annotation to that book's
        // updateMarkup with false. A row with no match is deleted.
        val db = database
        synchronized(db!!) {
            val annoCursor = db.query("annotations", null, null, null, null, null, null)


                if (null != annoCursor) {
                    try {
                        if (annoCursor.moveToFirst()) {
                            do {
                                val ann = Annotation(annoCursor)
                                if (ann.getBooksDbId() == 0) { // work on rows missing bookDbId
                                    val aBook = BookDbOperation.getInstance().getBookByRelativePath(ann.getBookpath(), 0)
                                    if (null != aBook) {
                                        ann.setBookpath("")
                                        aBook.updateMarkup(ann, false)
                                    } else {     //no match, it's orphan
                                        deleteAnnotation(ann)
                                    }
                                } //if
                            } while (annoCursor.moveToNext())
                        }
                    } finally {
                        // Closing in finally frees the cursor even if a lookup or delete throws
                        // partway through the loop.
                        annoCursor.close()
                    }
                }


        }
    }

    /**
     * Converts positions stored as bare "epubcfi" strings to the reader db format.
     */
    fun updateAnnotationDb_fixEpubCfiPrefix() {
        // For example, the start "epubcfi(/6/2)" becomes "#epubcfi(/6/2)" followed by a 0 byte.
        // Positions that already begin with '#' fail the startsWith test and are left unchanged.
        // The end position is converted only when the start was, and each changed row is written
        // back by _id without taking lock.
        val allAnnotations: ArrayList<Annotation>? = getAll()
        if (allAnnotations != null && allAnnotations.size > 0) {
            for (i in allAnnotations.indices) {
                val ann = allAnnotations[i]
                // Rows without a start position are skipped.
                val posTag1: String = String(ann.getStartPos() ?: continue)
                var newValueBytes: ByteArray?
                if (posTag1.startsWith("epubcfi")) {
                    newValueBytes = convertPictorialFormat_to_ReaderDbFormat(posTag1)
                    ann.setStartPos(newValueBytes)

                    if (null != ann.getEnd_pos()) { // there may be begin-only markup
                        // An end that does not start with epubcfi keeps its stored bytes, so a row
                        // can end up with only its start converted.
                        val posTag2: String = String(ann.getEnd_pos()!!)
                        if (posTag2.startsWith("epubcfi")) {
                            newValueBytes = convertPictorialFormat_to_ReaderDbFormat(posTag2)
                            ann.setEnd_pos(newValueBytes)
                        }
                    }
                    val values = ContentValues()
                    ann.serializeValues(values)
                    database!!.update("annotations", values, "_id = ?", arrayOf(ann.getPrimaryKey().toString()))
                }
            }
        }
    }

    companion object {
        private const val TAG = "AnnotationDbOperation"

        /**
         * The field is public so Java callers can read it. closeAnnotationDB sets it to null.
         */
        @JvmField
        var instance: AnnotationDbOperation? = null

        /**
         * The constructor is private, so this is the only way to get an instance. The class-level
         * lock keeps concurrent first calls from building two objects.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): AnnotationDbOperation {
            if (null == instance) {
                instance = AnnotationDbOperation()
            }
            return instance as AnnotationDbOperation
        }
    }

    /**
     * If the reader folder cannot be created, this returns without setting database. A missing
     * file is created with the full schema and stamped with the current version. An existing file
     * is upgraded when its stored version is lower, and left untouched when it is higher. Open or
     * create failures are logged with the storage mode, and database may stay unset.
     */
    @Synchronized
    fun initAnnotationDB(ctx: Context) {
        var newDatabase = false

        // Make sure the directory where the DB is located exists
        val reader_folder = File(ReaderFileSystem.getReaderFolderPath(ctx))
        if (!reader_folder.exists()) {
            val dirTgtCreate = reader_folder.mkdirs()
            if (!dirTgtCreate) {
                val info = "[" + reader_folder.path + "] : Target directory can not be created"
                LogAdapter.error(TAG, info)
                FirebaseCrashlytics.getInstance().log("AnnotationDbOperation::initAnnotationDB: Target directory can not be created: " + reader_folder.path)
                return
            }
        }

        // Check if a previous version of the annotation DB exists
        val oldAnnotationDBFile = File(reader_folder, "annotations.db")
        // Whether the file exists decides between create and upgrade. The table definition is the
        // same in both branches.
        if (!oldAnnotationDBFile.exists()) {
            newDatabase = true
        }
        if (newDatabase) {
            // create the new database
            LogAdapter.verbose(TAG, "initAnnotationDB: creating database at $oldAnnotationDBFile")
            try {
                database = SQLiteDatabase.openOrCreateDatabase(oldAnnotationDBFile, null)
                // create the annotations table
                val sCreate = "CREATE TABLE IF NOT EXISTS annotations (" +
                        "_id INTEGER PRIMARY KEY," +
                        "markupid TEXT," +
                        "markuptitle TEXT," +
                        "markupcomment TEXT," +
                        "markupetag TEXT," +
                        "markupurl TEXT," +
                        "anno_type INTEGER," +
                        "begin_pos BLOB," +
                        "end_pos BLOB," +
                        "device_name TEXT," +
                        "memo TEXT COLLATE LOCALIZED," +
                        "page_number INTEGER," +                //display page number
                        "created INTEGER," +
                        "updated INTEGER," +
                        "to_be_posted TEXT," +
                        "sync_status TEXT," +    //"true" means there's an outstanding action on server
                        "bookpath TEXT," +
                        "books_db_id INTEGER DEFAULT 0" +
                        ");"
                database!!.execSQL(sCreate)
                // Stamping the version right away keeps the next launch from running the upgrade
                // path on a file that was just created.
                database!!.version = DBVersions.ANNOTATION_DB_VERSION
            } catch (ex: Exception) {
                LogAdapter.error(TAG, "initAnnotationDB: create External Database exception : " + ex.message)
                FirebaseCrashlytics.getInstance().log("AnnotationDbOperation::initAnnotationDB: create External Database exception: " + ex.message)
                val context = ClientConfigMgr.getAppContext()
                val is_legacyMode = StorageUtil.isLegacyStorage(context)
                FirebaseCrashlytics.getInstance().setCustomKey("error", "AnnotationDbOperation" + "initAnnotationDB create exception")
                FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (is_legacyMode) "legacy" else "scoped")
                // The write permission is recorded only in legacy storage mode, because only that
                // mode depends on it.
                if (is_legacyMode) FirebaseCrashlytics.getInstance().setCustomKey("writable(legacy)",
                        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) "yes" else "no")
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        } else {
            // open the existing database
            try {
                // A file whose stored version equals the current one is opened with no schema
                // change.
                database = SQLiteDatabase.openOrCreateDatabase(oldAnnotationDBFile, null)
                val oldVersion = database!!.version
                val newVersion = DBVersions.ANNOTATION_DB_VERSION
                LogAdapter.verbose(TAG, "initAnnotationDB: opening database at $oldVersion, new version: $newVersion")
                if (newVersion > oldVersion) {
                    // must upgrade
                    val sCreate = "CREATE TABLE IF NOT EXISTS annotations (" +
                            "_id INTEGER PRIMARY KEY," +
                            "markupid TEXT," +
                            "markuptitle TEXT," +
                            "markupcomment TEXT," +
                            "markupetag TEXT," +
                            "markupurl TEXT," +
                            "anno_type INTEGER," +
                            "begin_pos BLOB," +
                            "end_pos BLOB," +
                            "device_name TEXT," +
                            "memo TEXT COLLATE LOCALIZED," +
                            "page_number INTEGER," +                //display page number
                            "created INTEGER," +
                            "updated INTEGER," +
                            "to_be_posted TEXT," +
                            "sync_status TEXT," +    //"true" means there's an outstanding action on server
                            "bookpath TEXT," +
                            "books_db_id INTEGER DEFAULT 0" +
                            ");"
                    // The same CREATE statement is passed as the target schema, and
                    // BaseDbOperation.upgradeTable brings the existing annotations table in line
                    // with it. The version is written only if that call does not throw.
                    BaseDbOperation.upgradeTable(database, "annotations", sCreate)
                    database!!.version = newVersion
                } else if (newVersion < oldVersion) {
                    // do nothing here, since we cannot determine how to downgrade the present DB
                    LogAdapter.verbose(TAG, "initAnnotationDB: newer db found!")
                }
            } catch (ex: Exception) {
                LogAdapter.error(TAG, "initAnnotationDB: open External Database exception", ex)
                FirebaseCrashlytics.getInstance().log("AnnotationDbOperation::initAnnotationDB: open External Database exception: " + ex.message)
                val context = ClientConfigMgr.getAppContext()
                val is_legacyMode = StorageUtil.isLegacyStorage(context)
                FirebaseCrashlytics.getInstance().setCustomKey("error", "AnnotationDbOperation" + "initAnnotationDB open exception")
                FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (is_legacyMode) "legacy" else "scoped")
                if (is_legacyMode) FirebaseCrashlytics.getInstance().setCustomKey("writable(legacy)",
                        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) "yes" else "no")
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        }
    } //open or create
}
