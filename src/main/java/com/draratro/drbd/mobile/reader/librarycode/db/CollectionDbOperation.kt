/*
 * Keeps user-named book collections in a SQLite file named collections.db, together with a link
 * table that maps each collection to book primary keys. A single instance is built lazily by
 * getInstance, and initCollectionDB must open or create the file before any query or update method
 * runs, because those methods dereference the database with !!. Most reads and writes run inside
 * synchronized(dbLock), which serializes callers on one shared monitor. Collection membership is
 * resolved by joining collections to collection_book on the collection _id, and
 * getCollectionItemsQuery turns the resulting book ids into SQL against the books table. Failures
 * are usually logged and sent to Crashlytics rather than thrown, so callers receive null, false,
 * -1 or an empty list.
 */
package com.draratro.drbd.mobile.reader.librarycode.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils

import app.resources.LogUtil2
import app.resources.ResourceIds

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper
import com.draratro.drbd.reader.android.util.LogAdapter
import com.draratro.drbd.reader.android.util.ReaderFileSystem

import java.io.File
import java.util.ArrayList

import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil

/**
 * Singleton: the constructor is private, so instances come only from getInstance in the companion.
 */
class CollectionDbOperation private constructor() : BaseDbOperation() {

    @JvmField
    val dbLock = Any()

    /**
     * Throws on every call, so the singleton cannot be duplicated through clone().
     */
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        throw CloneNotSupportedException()
    }

    /**
     * The folder comes first, because SQLite cannot create the file in a missing directory. If
     * mkdirs fails, the method returns without opening anything and leaves database as it was.
     */
    @Synchronized
    fun initCollectionDB(context: Context) {
        val dbFolder = File(ReaderFileSystem.getReaderFolderPath(context))
        if (!dbFolder.exists()) {
            if (!dbFolder.mkdirs()) {
                LogAdapter.error(TAG, "[" + dbFolder.path + "] : Target directory can not be created")
                FirebaseCrashlytics
                        .getInstance()
                        .log("CollectionDbOperationinitCollectionDB: Target directory can not be created: " + dbFolder.path)
                return
            }
        }

        synchronized(dbLock) {
            val dbFile = File(dbFolder, "collections.db")
            // An existing file is opened and its stored version is checked. A new file has its
            // tables created and is then stamped with the version.
            if (dbFile.exists()) {
                try {
                    database = SQLiteDatabase.openOrCreateDatabase(dbFile, null)

                    val dbVersion = (database as SQLiteDatabase).version
                    LogAdapter.verbose(TAG, "initCollectionDB: opening database at $dbVersion, new version: $DATABASE_VERSION")

                    // Example: a file stored at version 25 against DATABASE_VERSION 26 gets both
                    // tables passed through upgradeTable, and its version is then set to 26.
                    // Writing the version afterwards stops the upgrade from running again on the
                    // next open. A file already at 26 or higher is left as is.
                    if (DATABASE_VERSION > dbVersion) {
                        BaseDbOperation.upgradeTable(database, TABLE_COLLECTIONS, TABLE_COLLECTIONS_CREATE)
                        BaseDbOperation.upgradeTable(database, TABLE_COLLECTION_BOOK, TABLE_COLLECTION_BOOK_CREATE)
                        (database as SQLiteDatabase).version = DATABASE_VERSION // DO NOT FORGET
                    }

                } catch (ex: Exception) {
                    // Open failures are not rethrown. The report carries the storage mode and, in
                    // legacy mode only, whether WRITE_EXTERNAL_STORAGE is granted
                    // (checkSelfPermission returns 0 for PERMISSION_GRANTED).
                    LogAdapter.error(TAG, "initCollectionDB: open External Database exception", ex)
                    FirebaseCrashlytics
                            .getInstance()
                            .log("CollectionDbOperation::initCollectionDB: open External Database exception: " + ex.message)
                    val appContext = ClientConfigMgr.getAppContext()
                    val legacyStorage = StorageUtil.isLegacyStorage(appContext)
                    FirebaseCrashlytics.getInstance().setCustomKey("error", "CollectionDbOperation::initCollectionDB open exception")
                    FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (legacyStorage) "legacy" else "scoped")
                    if (legacyStorage) {
                        FirebaseCrashlytics.getInstance().setCustomKey("writable(legacy)",
                                if (appContext.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0) "yes" else "no")
                    }
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }

            } else {
                LogAdapter.verbose(TAG, "initCollectionDB: creating database at " + dbFile)

                try {
                    // Both CREATE statements use IF NOT EXISTS. Setting the version here means the
                    // next launch takes the open branch with no upgrade.
                    database = SQLiteDatabase.openOrCreateDatabase(dbFile, null)

                    (database as SQLiteDatabase).execSQL(TABLE_COLLECTIONS_CREATE)

                    (database as SQLiteDatabase).execSQL(TABLE_COLLECTION_BOOK_CREATE)

                    (database as SQLiteDatabase).version = DATABASE_VERSION // DO NOT FORGET

                } catch (ex: Exception) {
                    // Create failures are reported with the same storage-mode keys as open
                    // failures and are not rethrown.
                    LogAdapter.error(TAG, "initCollectionDB: create External Database exception : " + ex.message)
                    FirebaseCrashlytics
                            .getInstance()
                            .log("CollectionDbOperation::initCollectionDB: create External Database exception: " + ex.message)
                    val appContext = ClientConfigMgr.getAppContext()
                    val legacyStorage = StorageUtil.isLegacyStorage(appContext)
                    FirebaseCrashlytics.getInstance().setCustomKey("error", "CollectionDbOperation::initCollectionDB create exception")
                    FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (legacyStorage) "legacy" else "scoped")
                    if (legacyStorage) {
                        FirebaseCrashlytics.getInstance().setCustomKey("writable(legacy)",
                                if (appContext.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0) "yes" else "no")
                    }
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }

            }
        }
    }

    /**
     * Does nothing when no database was ever assigned. Otherwise it closes under dbLock and nulls
     * the companion instance, so the next getInstance builds a new object that needs
     * initCollectionDB again.
     */
    @Synchronized
    fun closeCollectionDB() {
        try {
            if (null == database) {
                return
            }

            synchronized(dbLock) {
                try {
                    database?.close()
                } catch (e: Exception) {
                    LogAdapter.error(TAG, "closeCollectionDB: Exception", e)
                }

            }
            instance = null
        } catch (e: Exception) {
            LogAdapter.error(TAG, "closeCollectionDB: Exception", e)
        }

    }

    /**
     * Returns the first row whose name matches exactly and case-sensitively (COLLATE BINARY), or
     * null when none matches or the query throws. The name is put into the SQL literal with its
     * quotes doubled.
     */
    fun getCollection(collectionName: String?): Collection? {
        var collection: Collection? = null
        val logString = "getCollection(): name: $collectionName"

        synchronized(dbLock) {
            LogAdapter.verbose(TAG, logString)

            // Example: the name Kid's books becomes 'Kid''s books' in the WHERE clause. A null
            // name is concatenated as the text null.
            var query = "SELECT * from " + TABLE_COLLECTIONS + " WHERE " + TABLE_COLLECTIONS + "." + COLLECTIONS_NAME + "='" + escapeSingleQuoteForSQLite(collectionName) + "' COLLATE BINARY ;"
            LogAdapter.verbose(TAG, "$logString: query=: $query")

            var cursor: Cursor? = null
            try {
                cursor = database!!.rawQuery(query, null)
                if (null != cursor && cursor.count > 0) {
                    cursor.moveToFirst()
                    collection = Collection(cursor)
                }
            } catch (ex: Exception) {
                LogAdapter.error(TAG, ": Exception", ex)
                FirebaseCrashlytics.getInstance().setCustomKey("error", "CollectionDbOperation::getCollection exception")
                FirebaseCrashlytics.getInstance().recordException(ex)
            } finally {
                closeCursor(cursor)
            }
        }

        // The result is logged after the lock is released.
        LogUtil2.appendAndLog(StringBuilder(logString).append(" result: "), if (collection == null) "null" else collection.toString(), TAG)
        return collection
    }

    /**
     * True when the join finds at least one link row for this book's primary key inside a
     * collection with this exact name. Query errors yield false.
     */
    fun isBookInCollection(collectionName: String?, book: Book): Boolean {
        var result = false
        val logString = "isBookInCollection(): collectionName: $collectionName"

        synchronized(dbLock) {
            LogAdapter.verbose(TAG, logString)

            val collectionsName = escapeSingleQuoteForSQLite(collectionName)

            val query = "SELECT * from " + TABLE_COLLECTIONS + " INNER JOIN " + TABLE_COLLECTION_BOOK +
                    "  ON " + TABLE_COLLECTIONS + "." + COLLECTION_ID + "=" + TABLE_COLLECTION_BOOK +
                    "." + TABLE_COLLECTION_BOOK_COLLECTION_ID +
                    " WHERE " + TABLE_COLLECTION_BOOK + "." + TABLE_COLLECTION_BOOK_BOOKS_DB_ID +
                    "='" + book.primaryKey +
                    "' AND (" + TABLE_COLLECTIONS + "." + COLLECTIONS_NAME + "='" +
                    collectionsName + "' COLLATE BINARY) ;"

            LogAdapter.verbose(TAG, "$logString: query=: $query")

            var cursor: Cursor? = null
            try {
                cursor = database!!.rawQuery(query, null)
                if (null != cursor && cursor.count > 0) {
                    result = true
                }
            } catch (ex: Exception) {
                LogAdapter.error(TAG, "isBookInCollection: Exception", ex)
            } finally {
                closeCursor(cursor)
            }
        }
        return result
    }

    /**
     * Builds the SQL text but does not run it. Book ids come from the collection_book links and
     * form an IN list against books._id, and rows hidden by the entitlement condition from
     * DbQueryHelper are excluded.
     */
    fun getCollectionItemsQuery(collection: Collection?, filter: String?): String {
        // Doubles single quotes so the filter can sit inside a LIKE literal. For example, o'b
        // becomes '%o''b%'.
        val collectionFilter = filter?.replace("'", "''")

        val bookPaths = getBookDbIdsInCollection(collection)

        // build up a comma separated list of the book ids
        var pathString = ""

        // Example: ids ["3", "", "7"] skip the empty entry and give "3, 7", so the clause reads
        // _id IN (3, 7). With no ids the clause becomes IN (), which matches no rows in SQLite.
        for (dbId in bookPaths) {
            // this is strange case. but make sure that we do not have an empty path in the collection_book db
            if (TextUtils.isEmpty(dbId)) {
                LogAdapter.warn(TAG, "Empty path for book found in a collection! Please check the DB.")
                continue
            }

            if (!TextUtils.isEmpty(pathString))
                pathString += ", $dbId"
            else
                pathString = dbId
        }
        // filter out the non-entitlemented items when getting the list at the very beginning as required.
        var buildQuery = "SELECT " + Book.getColumnsForListGridDisplay() + " from " + TABLE_BOOKS +
                " WHERE " + BOOKS_DB_ID + " IN (" + pathString + ")" + " AND " + DbQueryHelper.getNonHideEntitlementItemsWhereCondition()

        // A null or empty filter adds no condition. Otherwise the text is matched as a substring
        // against author, title and publisher, joined by OR.
        if (collectionFilter != null && !TextUtils.isEmpty(collectionFilter)) {
            val filterSubString = " LIKE '%$collectionFilter%'"
            buildQuery += " AND (" + BOOKS_AUTHOR + filterSubString + " OR " +
                    BOOKS_TITLE + filterSubString + " OR " +
                    BOOKS_PUBLISHER + filterSubString + ") "
        }

        buildQuery += ";"

        return buildQuery
    }

    /**
     * Creates a collection row first; insert returns -1 on failure, so 0 or more means success.
     * Each book is then linked by name, and getCollection resolves that name to the first matching
     * row. Books with an empty storage_path are skipped, and an exception on one book does not
     * stop the rest.
     */
    private fun addBooksToCollection(bookList: ArrayList<Book>, collectionName: String) {
        if (0 <= createCollection(collectionName)) {
            for (book in bookList) {
                if (null != book) {
                    if (TextUtils.isEmpty(book.storage_path))
                        continue
                    try {
                        if (addBookToCollection(book, collectionName, false)) {
                            LogAdapter.verbose(TAG, "addBooksToCollection: import succeeded for " + book.logString)
                        } else {
                            LogAdapter.warn(TAG, "addBooksToCollection: import failed for " + book.logString)
                        }

                    } catch (ex: Exception) {
                        // exception for the currently processed book - go for the next one
                        LogAdapter.error(TAG, "addBooksToCollection: Exception for " + book.logString, ex)
                        FirebaseCrashlytics.getInstance().setCustomKey("error", "CollectionDbOperation::addBooksToCollection exception")
                        FirebaseCrashlytics.getInstance().recordException(ex)

                    }

                }
            }
        } else {
            LogAdapter.warn(TAG, "addBooksToCollection: error creating collection $collectionName")
        }
    }

    /**
     * Resolves the name to a Collection and returns false when no such collection exists.
     * Otherwise it delegates to the private overload.
     */
    fun addBookToCollection(book: Book, collectionName: String?,
                            onCollection: Boolean): Boolean {
        val collection = getCollection(collectionName)
                ?: return false

        return addBookToCollection(book, collection, onCollection)
    }

    /**
     * Resolves the name the same way and returns false for an unknown collection before deleting
     * the link.
     */
    fun removeBookFromCollection(book: Book, collectionName: String?,
                                 onCollection: Boolean): Boolean {
        val collection = getCollection(collectionName)
                ?: return false

        return removeBookFromCollection(book, collection, onCollection)
    }


    /**
     * Deletes every link row for this book's primary key in all collections. Returns true even
     * when no row matched, and false only for a null book or a thrown exception.
     */
    fun removeBookFromAllCollections(book: Book?, onCollection: Boolean): Boolean {
        synchronized(dbLock) {
            if (book == null)
                return false

            try {
                database!!.delete(TABLE_COLLECTION_BOOK, TABLE_COLLECTION_BOOK_BOOKS_DB_ID + "=?",
                        arrayOf(book.primaryKey.toString()))
                return true
            } catch (ex: Exception) {
                LogAdapter.error(TAG, ": Exception", ex)
                FirebaseCrashlytics.getInstance().setCustomKey("error", "CollectionDbOperation::removeBookFromAllCollection exception")
                FirebaseCrashlytics.getInstance().recordException(ex)
            }

        }

        return false
    }

    /**
     * Rows whose books_db_id is still the column default 0 are resolved from their bookPath
     * through BookDbOperation. On a match, bookPath is cleared and the book key is stored. Rows
     * whose path finds no book are deleted. This method locks on the database object rather than
     * on dbLock.
     */
    fun updateCollectionDb_addBookDbId() { // update the collection_book table to change "book_path"column to "books_db_id" column
        if (null == database) return

        synchronized(database!!) {
            // first find all the records without a books_db_id in the table
            // and fill in the books_db_id
            val c = database!!.query(TABLE_COLLECTION_BOOK, null, null, null, null, null, null)

            if (null != c) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            // check if the books_db_id is not set yet
                            val bookDbId = c.getInt(c.getColumnIndex(TABLE_COLLECTION_BOOK_BOOKS_DB_ID))
                            // Rows that already have a nonzero id are left alone. Rows with id 0
                            // and an empty path are also left unchanged.
                            if (bookDbId == 0) {
                                // get bookPath if so
                                val bookPath = c.getString(c.getColumnIndex(TABLE_COLLECTION_BOOK_BOOK_PATH))
                                // COLLECTION_ID and COLLECTION_BOOK_ID are both _id, so this value
                                // is the link row's own key, and the update and delete below each
                                // target that one row.
                                val collectionPk = c.getInt(c.getColumnIndex(COLLECTION_ID))
                                if (TextUtils.isEmpty(bookPath)) {
                                    // Inside a do-while loop, continue jumps to the while
                                    // condition, so the cursor still advances to the next row.
                                    continue
                                } else {
                                    val book = BookDbOperation.getInstance().getBookByRelativePath(bookPath, 0)
                                    if (null != book) {
                                        val values = ContentValues()
                                        values.put(TABLE_COLLECTION_BOOK_BOOK_PATH, "")
                                        values.put(TABLE_COLLECTION_BOOK_BOOKS_DB_ID, book.primaryKey)
                                        database!!.update(TABLE_COLLECTION_BOOK, values, COLLECTION_BOOK_ID + " = ? ", arrayOf(collectionPk.toString()))
                                    } else {
                                        // delete the collection-book entry if no entry in Book DB
                                        database!!.delete(TABLE_COLLECTION_BOOK, COLLECTION_BOOK_ID + " = ? ", arrayOf(collectionPk.toString()))
                                    }
                                }
                            }
                        } while (c.moveToNext())
                    }
                } finally {
                    c.close()
                }
            }

        }
    }

    /**
     * Returns an open cursor over all collections, or null on error. Only the query runs under
     * dbLock; the caller iterates and must close the cursor itself.
     */
    fun listCollectionsCursor(): Cursor? {
        var result: Cursor? = null
        synchronized(dbLock) {
            LogAdapter.verbose(TAG, "listCollectionsCursor() ")

            try {
                result = database!!.rawQuery("SELECT * from " + TABLE_COLLECTIONS + " ;", null)
            } catch (ex: Exception) {
                LogAdapter.error(TAG, "listCollectionsCursor: Exception:" + " listCollectionsCursor() " + " \n", ex)
            }

        }
        return result
    }

    /**
     * Builds one Collection for each row. An exception partway through returns the collections
     * read so far, and the cursor is always closed.
     */
    fun listCollections(): ArrayList<Collection> {
        val result = ArrayList<Collection>()
        var cursor: Cursor? = null

        try {
            cursor = listCollectionsCursor()
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    val collection = Collection(cursor)
                    result.add(collection)
                } while (cursor.moveToNext())
            }
        } catch (ex: Exception) {
            LogAdapter.error(TAG, "listCollections: Exception", ex)
            FirebaseCrashlytics.getInstance().setCustomKey("error", "CollectionDbOperation::listCollections exception")
            FirebaseCrashlytics.getInstance().recordException(ex)
        } finally {
            closeCursor(cursor)
        }
        return result
    }

    /**
     * Only creating the cursor is locked; the rows are read outside dbLock. Rows for which
     * Book.getBookWithPrimaryKey returns null are skipped.
     */
    fun listBooksInCollectionForHomePage(collection: Collection?): ArrayList<Book> {
        val result = ArrayList<Book>()

        var cursor: Cursor? = null
        synchronized(dbLock) {
            cursor = DbQueryHelper.getCollectionsQuery(collection, 4, true, null)
        }
        if (cursor != null) {
            if (cursor?.moveToFirst() == true) {
                do {
                    val book = Book.getBookWithPrimaryKey(cursor)
                    if (book != null) {
                        result.add(book)
                    }
                } while (cursor?.moveToNext() == true)
            }
        }

        closeCursor(cursor)
        return result
    }

    /**
     * @return the collectionID.
     */
    fun createCollection(collectionName: String?): Long { // returns ID of collection
        // insertOrThrow returns the new row id, which addBooksToCollection checks against 0. Any
        // exception is reported and turned into -1.
        synchronized(dbLock) {
            try {
                LogAdapter.verbose(TAG, "createCollection: $collectionName")
                val values = ContentValues()
                val newObject = Collection()
                newObject.name = collectionName
                newObject.serializeValues(values)
                return database!!.insertOrThrow(TABLE_COLLECTIONS, null, values)
            } catch (e: Exception) {
                LogAdapter.error(TAG, "createCollection: Exception", e)
                FirebaseCrashlytics.getInstance().setCustomKey("error", "CollectionDbOperation::createCollection exception")
                FirebaseCrashlytics.getInstance().recordException(e)
            }

        }

        return -1
    }

    /**
     * Deletes the links first, then the collection row, using the same primary key for both. The
     * deletes are not in a transaction, so a failure in the second one leaves the links already
     * removed and returns false.
     */
    fun removeCollection(collection: Collection, onCollection: Boolean): Boolean {
        val what = "removeCollection(): collection: " + collection.name
        synchronized(dbLock) {
            LogAdapter.verbose(TAG, what)
            try {
                val fields = arrayOf(collection.primaryKey.toString())
                database!!.delete(TABLE_COLLECTION_BOOK, TABLE_COLLECTION_BOOK_COLLECTION_ID + "=?", fields)
                database!!.delete(TABLE_COLLECTIONS, COLLECTION_ID + "=?", fields)

                return true
            } catch (ex: Exception) {
                LogAdapter.error(TAG, ": Exception", ex)
                FirebaseCrashlytics.getInstance().setCustomKey("error", "CollectionDbOperation::removeCollection exception")
                FirebaseCrashlytics.getInstance().recordException(ex)
            }

        }

        return false
    }

    /**
     * The passed object's name is changed before the write, so it keeps the new name even if
     * replaceOrThrow fails. The row is written with REPLACE from whatever serializeValues puts
     * into the values.
     */
    fun renameCollection(collection: Collection, newCollectionName: String?): Boolean {
        val what = "renameCollection(): collection: " + collection.name
        synchronized(dbLock) {
            LogAdapter.verbose(TAG, what)
            try {
                collection.name = newCollectionName
                val newCollectionsDbValue = ContentValues()
                collection.serializeValues(newCollectionsDbValue)
                database!!.replaceOrThrow(TABLE_COLLECTIONS, null, newCollectionsDbValue)
                return true
            } catch (ex: Exception) {
                LogAdapter.error(TAG, ": Exception", ex)
                FirebaseCrashlytics.getInstance().setCustomKey("error", "CollectionDbOperation::renameCollection exception")
                FirebaseCrashlytics.getInstance().recordException(ex)
            }

        }

        return false
    }

    /**
     * Returns the books_db_id values as strings, so getCollectionItemsQuery can join them. A null
     * collection gives an empty list, and links not yet migrated contribute "0".
     */
    private fun getBookDbIdsInCollection(collection: Collection?): ArrayList<String> {
        val result = ArrayList<String>()

        collection?.let {
            val what = "getBookPathsInCollection(): collectionName: ${collection.name}"

            synchronized(dbLock) {
                LogAdapter.verbose(TAG, what)

                // The collection key is bound as a parameter here rather than concatenated, unlike
                // the name queries above.
                val fields = arrayOf(it.primaryKey.toString())

                val query = "SELECT " + TABLE_COLLECTION_BOOK_BOOKS_DB_ID + " from " + TABLE_COLLECTIONS +
                        " INNER JOIN " + TABLE_COLLECTION_BOOK +
                        "  ON " + TABLE_COLLECTIONS + "." + COLLECTION_ID + "=" + TABLE_COLLECTION_BOOK + "." + TABLE_COLLECTION_BOOK_COLLECTION_ID + " WHERE " + TABLE_COLLECTIONS + "." + COLLECTION_ID + " = ?"

                LogAdapter.verbose(TAG, what + ": query=: " + query)

                var cursor: Cursor? = null
                try {
                    cursor = database!!.rawQuery(query, fields)
                    if (cursor!!.moveToFirst()) {
                        do {
                            result.add(cursor.getInt(cursor.getColumnIndex(TABLE_COLLECTION_BOOK_BOOKS_DB_ID)).toString())
                        } while (cursor.moveToNext())
                    }
                } catch (e: Exception) {
                    LogAdapter.error(TAG, "Exception: $what \n", e)
                } finally {
                    closeCursor(cursor)
                }
            }
        }

        return result
    }

    /**
     * Inserts one link row holding the collection key, the current epoch milliseconds as addDate,
     * and the book key; bookPath is not set. Nothing here checks for an existing link, so adding
     * the same book twice stores two rows.
     */
    private fun addBookToCollection(book: Book, collection: Collection,
                                    onCollection: Boolean): Boolean {
        val what = "addBookToCollection(): book: ${book.title} collection: ${collection.name}"
        synchronized(dbLock) {
            LogAdapter.verbose(TAG, what)
            try {
                val v = ContentValues()
                v.put(TABLE_COLLECTION_BOOK_COLLECTION_ID, collection.getPrimaryKey())
                val timeInMillis = System.currentTimeMillis()
                v.put(ADDED_DATE, timeInMillis)
                v.put(TABLE_COLLECTION_BOOK_BOOKS_DB_ID, book.getPrimaryKey())

                database!!.insertOrThrow(TABLE_COLLECTION_BOOK, null, v)
                return true
            } catch (ex: Exception) {
                LogAdapter.error(TAG, ": Exception", ex)
                val appContext = ClientConfigMgr.getAppContext()
                val legacyStorage = StorageUtil.isLegacyStorage(appContext)
                FirebaseCrashlytics.getInstance().setCustomKey("error", "CollectionDbOperation::addBookToCollection exception")
                FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (legacyStorage) "legacy" else "scoped")
                if (legacyStorage) {
                    FirebaseCrashlytics.getInstance().setCustomKey("writable(legacy)",
                            if (appContext.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0) "yes" else "no")
                }
                FirebaseCrashlytics.getInstance().recordException(ex)
            }

            return false
        }
    }

    /**
     * Deletes only rows that match both the collection key and the book key. Returns true even
     * when no such row existed.
     */
    private fun removeBookFromCollection(book: Book,
                                         collection: Collection, onCollection: Boolean): Boolean {
        val what = "removeBookFromCollection(): book: ${book.title} collection: ${collection.name}"
        synchronized(dbLock) {
            LogAdapter.verbose(TAG, what)
            try {
                val fields = arrayOf(collection.primaryKey.toString(), book.primaryKey.toString())
                database!!.delete(TABLE_COLLECTION_BOOK,
                        TABLE_COLLECTION_BOOK_COLLECTION_ID + "=? AND " + TABLE_COLLECTION_BOOK_BOOKS_DB_ID + "=?",
                        fields)
                return true
            } catch (ex: Exception) {
                LogAdapter.error(TAG, ": Exception", ex)
                FirebaseCrashlytics.getInstance().setCustomKey("error", "CollectionDbOperation::removeBookFromCollection exception")
                FirebaseCrashlytics.getInstance().recordException(ex)
            }

            return false
        }
    }

    /**
     * Close errors are logged and swallowed, so cleanup in finally blocks cannot replace the
     * original result.
     */
    private fun closeCursor(cursor: Cursor?) {
        if (cursor != null) {
            try {
                cursor.close()
            } catch (e: Exception) {
                LogAdapter.error(TAG, "closeCursor: Exception", e)
            }
        }
    }

    /**
     * Doubles every single quote so the value can be placed inside a '...' SQL literal, for
     * example a'b becomes a''b. Null is returned unchanged.
     */
    private fun escapeSingleQuoteForSQLite(arg: String?): String? {
        var arg1: String? = arg
        if (arg1 != null) {
            arg1 = arg1.replace("'", "''")
        }
        return arg1
    }

    /**
     * The collection is named from the STR_FAVORITES resource. Nothing is created when the list is
     * null or empty, so no empty favorites collection appears.
     */
    private fun importFavoritesIntoCollection(arrBooksFavorites: ArrayList<Book>?) {
        val nlsReader = ReaderApp.instance!!.resources
        val collectionName = nlsReader.getString(ResourceIds.STR_FAVORITES)

        try {
            if (arrBooksFavorites != null && arrBooksFavorites.size > 0) {
                LogAdapter.verbose(TAG, "Importing favorite books to collection $collectionName")
                addBooksToCollection(arrBooksFavorites, collectionName)
            } else {
                LogAdapter.verbose(TAG, "No books found in favorites. Collection $collectionName not created")
            }

        } catch (ex: Exception) {
            LogAdapter.error(TAG, "importFavoritesIntoCollection: Exception", ex)
        }

    }

    fun importFavoritesIntoCollection() {
        // Takes its source list from BookDbOperation's favorites.
        importFavoritesIntoCollection(BookDbOperation.getInstance().getAllFavoritesBooks())
    }

    fun importFavoritesIntoCollectionEXTSDversion() {
        // Takes the favorites from ExternalBookDbOperation, drops null entries and copies the rest
        // into the ArrayList that the private overload expects.
        importFavoritesIntoCollection(ArrayList(ExternalBookDbOperation.getInstance()!!.getAllFavoritesBooks().filterNotNull()))
    }

    // ----------------------------:  Post Event Handler ------------------------------------------//
    fun postLogoutProc() {
        // remove every thing in collection_book table whose book is not able to get through BookDbOperation
        val c = synchronized(dbLock) {
            // Only the query is locked. Each delete below takes dbLock again, so other callers can
            // run between rows.
            database!!.query(
                    TABLE_COLLECTION_BOOK, null, null, null, null, null, null)
        }

        // Every link whose book key cannot be found through BookDbOperation is removed. The delete
        // matches on books_db_id, so all collections lose that book at once.
        if (null != c && c.moveToFirst()) {
            do {
                val bookDbId = c.getInt(c.getColumnIndex(TABLE_COLLECTION_BOOK_BOOKS_DB_ID))
                val tempBook = BookDbOperation.getInstance().getBookByPrimaryKey(bookDbId.toString())
                if (tempBook == null) {
                    synchronized(dbLock) {
                        database!!.delete(TABLE_COLLECTION_BOOK, TABLE_COLLECTION_BOOK_BOOKS_DB_ID + " = ? ", arrayOf(bookDbId.toString()))
                    }
                }
            } while (c.moveToNext())
            c.close()
        }
    }

    /**
     * Closes first, which also clears the singleton, and then deletes the file. The path is built
     * from the same reader folder that initCollectionDB uses.
     */
    fun removeCollections() {
        if (null != database) {
            closeCollectionDB()
        }
        val dbFile = File(ReaderFileSystem.getReaderFolderPath(ClientConfigMgr.getAppContext()) + "/collections.db")
        if (dbFile.exists()) {
            dbFile.delete()
        }
    }

    companion object {

        private const val TAG = "CollectionDbOperation"

        /**
         * Compared against the version stored in the file. Raising it makes initCollectionDB run
         * upgradeTable on both tables at the next open of an existing file.
         */
        private const val DATABASE_VERSION = 26

        private const val TABLE_COLLECTIONS = "collections"
        private const val TABLE_COLLECTION_BOOK = "collection_book"
        private const val TABLE_BOOKS = "books"

        /**
         * All three _id constants name the same column text, so queries qualify them with the
         * table name, for example collections._id = collection_book.collectionId.
         */
        private const val COLLECTION_ID = "_id"
        private const val COLLECTIONS_NAME = "name"
        private const val COLLECTION_BOOK_ID = "_id"
        private const val TABLE_COLLECTION_BOOK_COLLECTION_ID = "collectionId"
        private const val TABLE_COLLECTION_BOOK_BOOK_PATH = "bookPath"
        private const val TABLE_COLLECTION_BOOK_BOOKS_DB_ID = "books_db_id"
        private const val ADDED_DATE = "addDate"

        private const val BOOKS_DB_ID = "_id"
        private const val BOOKS_AUTHOR = "author"
        private const val BOOKS_TITLE = "title"
        private const val BOOKS_PUBLISHER = "publisher"

        /**
         * name is NOT NULL and binary-collated, which matches the COLLATE BINARY in the lookups.
         * books_db_id defaults to 0, and updateCollectionDb_addBookDbId treats 0 as a link that
         * still needs resolving from bookPath.
         */
        private const val TABLE_COLLECTIONS_CREATE =
                "CREATE TABLE IF NOT EXISTS collections (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT COLLATE BINARY NOT NULL);"
        private const val TABLE_COLLECTION_BOOK_CREATE =
                "CREATE TABLE IF NOT EXISTS collection_book (_id INTEGER PRIMARY KEY AUTOINCREMENT,collectionId INTEGER,bookPath TEXT,addDate INTEGER,books_db_id INTEGER DEFAULT 0);"

        /**
         * Public and mutable, so closeCollectionDB can null it to force a fresh instance.
         */
        @JvmField
        var instance: CollectionDbOperation? = null

        /**
         * Locks on the companion object, so two threads cannot both see null and create two
         * instances.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): CollectionDbOperation {
            if (instance == null) {
                instance = CollectionDbOperation()
            }

            return instance!!
        }
    }
}
