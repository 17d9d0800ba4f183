/*
 * Opens books.db at schema version 26, creating the books and duplicates tables and the books
 * indexes when the database is first made. A static callback registered through setDBCreationDone
 * learns whether creation worked, both when a helper is constructed and at the end of onCreate.
 * onUpgrade first moves stored credential preferences to newer key layouts. It then either
 * rebuilds books, when the old version is not lower than the new one, or records in
 * ClientConfigMgr that a schema upgrade from the old version is still to be done. Creating the
 * tables also wipes thumbnails, annotations and collections through their singletons.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;
import com.draratro.drbd.reader.java.webapi.WebApiKeys;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.util.ArrayList;
import java.util.List;

public class BookDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so one callback is shared by every helper instance; register it before constructing
     * a helper to get the constructor's notification.
     */
    public static IBookDBCreationDoneCB m_iDBCreationDoneCB = null;
    /**
     * Starts true, so the constructor reports success before onCreate has had a chance to run. The
     * SQLiteOpenHelper constructor does not open the database; onCreate overwrites the flag.
     */
    public boolean m_isBookDBCreationDone = true;

    /**
     * Version handed to SQLiteOpenHelper; a stored version lower than this makes the framework
     * call onUpgrade with both numbers.
     */
    public static class DBVersions {
        /**
         * Book support database version. Increase this version number
         * whenever the database changes.
         */
        public static final int BOOK_DATABASE_VERSION = 26;
    }

    /**
     * books.db with the default cursor factory (null); creation and upgrade only happen once a
     * database is first requested from the helper.
     */
    public BookDatabaseHelper(Context context) {
        super(context, "books.db", null, DBVersions.BOOK_DATABASE_VERSION);
        LogAdapter.verbose("BookDatabaseHelper", "BookDatabaseHelper: ");

        // indicate that DB creation is done.
        if ( m_iDBCreationDoneCB != null ) {
            m_iDBCreationDoneCB.isBookDBCreationDone(m_isBookDBCreationDone);
        }
    }

    /**
     * Runs for a new database file, and from onUpgrade after books is dropped. Any SQLiteException
     * sets the flag to false and skips the remaining statements. The tables use IF NOT EXISTS but
     * the indexes don't, so repeat runs depend on the earlier DROP TABLE books having removed its
     * indexes along with it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            /*
                try to create new database tables
             */
            String commandBooksTable = "CREATE TABLE IF NOT EXISTS books ("
                    + BookColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    // Basic book information
                    + "title TEXT COLLATE LOCALIZED NOT NULL,"
                    + "sort_title TEXT COLLATE LOCALIZED,"
                    + "author TEXT,"
                    + "sort_author TEXT COLLATE LOCALIZED,"
                    + "created INTEGER,"
                    + "modified INTEGER,"
                    + "bookid TEXT COLLATE NOCASE,"
                    + "currentpos BLOB,"
                    + "readlevel INTEGER,"
                    + "shortdesc TEXT,"
                    // State information
                    + "bookstate TEXT,"
                    + "contenturl TEXT,"
                    + "thumbnailurl TEXT,"
                    + "webdetail TEXT,"
                    + "webrelated TEXT,"
                    + "webstreaming TEXT,"
                    + "networkpos BLOB,"
                    // Store-specific information
                    + "extstorage TEXT," // Path to the extended storage file
                    + "entitlementbookid TEXT,"
                    + "store_id TEXT,"
                    // Store refresh information
                    + "purchasetime TEXT,"
                    + "readingtime INTEGER,"
                    + "readingdevicename TEXT,"
                    // Other attributes
                    + "favourite TEXT,"
                    + "markup_synctime TEXT,"
                    // Scan information
                    + "purchasedcontent TEXT," // Purchased content, JSON string
                    + "filesize TEXT," // Size of the book in bytes
                    + "filelastmodified TEXT,"
                    // new columns
                    + "displaystatus INTEGER DEFAULT 1,"
                    + "user_prefs INTEGER,"
                    + "book_type TEXT,"
                    + "content_owner TEXT," // Indicates the content owner
                    + "epubversion TEXT,"
                    // new columns for sync
                    + "sync_id TEXT,"
                    + "format TEXT,"
                    + "sonypublicationNameID TEXT,"
                    + "prismpublicationName TEXT,"
                    + "publisher TEXT DEFAULT '...',"
                    + "sony_episodeSortKey TEXT COLLATE LOCALIZED,"
                    + "title_sorter TEXT,"
                    + "author_sorter TEXT,"
                    + "publication_sorter TEXT," // sortby name for publisher
                    + "language TEXT,"
                    + "genre TEXT DEFAULT '',"
                    + "genre_sorter TEXT,"
                    + "accrual_method TEXT DEFAULT '',"
                    + "enhanced_content TEXT DEFAULT '',"
                    + "distributionperiod_start TEXT,"
                    + "distributionperiod_end TEXT,"
                    + "readingperiod_start TEXT,"
                    + "readingperiod_end TEXT,"
                    + "authors_all TEXT,"
                    + "authors_all_sorter TEXT,"
                    + "awards_all TEXT,"
                    + "storage_id INTEGER DEFAULT 0," // which SD card the book will be stored on.
                    + "last_image_p TEXT,"
                    + "last_image_l TEXT,"
                    + "media_status TEXT," // media_status from SD
                    + "plice_include_tax TEXT," // priceIncludeTax
                    + "complete_flag TEXT" // current Complete Flag

                    + ");";
            LogAdapter.verbose("BookDatabaseHelper", "sql create script (books.db): " + commandBooksTable);
            // The books table is created first because the indexes below are built on it.
            db.execSQL(commandBooksTable);

            // duplicates is a separate table keyed by sonyid and path, with storage_id defaulting
            // to 0 like in books.
            db.execSQL("CREATE TABLE IF NOT EXISTS duplicates ("
                    + "sonyid TEXT COLLATE NOCASE,"
                    + "path TEXT,"
                    + "storage_id INTEGER DEFAULT 0" // which SD card the book will be stored on.
                    + ");");

            // Indexes on the title, author, date and storage-path columns that book lists are
            // sorted or looked up by.
            db.execSQL("CREATE INDEX books_sort_title_idx ON books(sort_title)");
            db.execSQL("CREATE INDEX books_sort_author_idx ON books(sort_author)");
            db.execSQL("CREATE INDEX books_created_date_idx ON books(created)");
            db.execSQL("CREATE INDEX books_modified_date_idx ON books(modified)");
            db.execSQL("CREATE INDEX books_storage_path_idx ON books(extstorage)");

            LogAdapter.verbose("BookDatabaseHelperonCreate", " : DBs got created");
            m_isBookDBCreationDone = true;

        } catch (SQLiteException _error) {
            // Marks failure; any statements after the failing one were not run.
            m_isBookDBCreationDone = false;
        }

        // The callback fires on both success and failure, carrying the flag set above.
        if ( m_iDBCreationDoneCB != null ) {
            m_iDBCreationDoneCB.isBookDBCreationDone(m_isBookDBCreationDone);
        }

        // clear the data that belongs to the books
        ThumbnailDbOperation.getInstance().removeThumbnails();
        // Like the thumbnail removal above, these run outside the try, so they happen even when
        // table creation failed, and any exception they raise propagates out of onCreate.
        AnnotationDbOperation.getInstance().removeAnnotations();
        CollectionDbOperation.getInstance().removeCollections();
    }

    /**
     * The credential migrations run first and don't depend on the branch below. Example: stored
     * version 3 runs both migrations (3 == 3 and 3 < 20), then, since 3 < 26, only records the
     * pending upgrade from 3. Stored version 22 runs neither migration and only records the
     * upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if ( 3 == oldVersion ) {
            AppPreferencesIf preferencesIf = AppPreferencesIf.getInstance();
            // Records in app preferences that the data came from schema version 3.
            preferencesIf.setBoolValue("IsUpgradeFromM2", true);
            upgradeMisano2LegacyEncryptedData();
        }
        // Must follow the version-3 step: that step writes values under name + alternateSecret,
        // which is exactly where the re-encryption reads them.
        if ( oldVersion < 20 ) {
            reEncryptMisanoReaderAppEncryptedData();
        }

        if (oldVersion >= newVersion) {
            // Only books is dropped; duplicates survives because onCreate uses CREATE TABLE IF NOT
            // EXISTS.
            db.execSQL("DROP TABLE IF EXISTS books");
            onCreate(db);

            removeRelatedDatabases();
        }
        else {
            LogAdapter.debug("BookDatabaseHelper", "onUpgrade: old/new versions: " + oldVersion + "/" + newVersion);
            // No table is altered here; the flag and the from-version are stored in
            // ClientConfigMgr for the upgrade to be done later.
            ClientConfigMgr.getInstance().setNeedsUpgrade(true);
            ClientConfigMgr.getInstance().setDBUpgradeFromVersion(oldVersion);
        }
    }

    private void removeRelatedDatabases() {
    }


    /**
     * For each of the four preference names, reads the secured value stored under name +
     * alternateSecret + "&" and writes it under name + alternateSecret. The bare name is passed as
     * the second argument of both calls. Example: accessToken is read from "accessToken" +
     * alternateSecret + "&" and written to "accessToken" + alternateSecret. The old entry is not
     * removed. Missing values are logged and skipped; an exception ends the loop, so later names
     * stay unmigrated.
     */
    private void upgradeMisano2LegacyEncryptedData() {
        try {
            AppNetworkPreferencesIf preferencesIf = AppNetworkPreferencesIf.getInstance();
            List<String> keys = new ArrayList<String>();
            keys.add("accessToken");
            keys.add("accessSecret");
            keys.add(WebApiConstants.Keys.EMAIL);
            keys.add("extraval");
            String secret;
            String oldKey;
            String newKey;
            String decryptedValue;

            for (int i = 0; i < keys.size(); i++) {
                oldKey = keys.get(i);
                secret = WebApiKeys.alternateSecret + "&";
                oldKey = oldKey + secret;
                newKey = keys.get(i);
                newKey = newKey + WebApiKeys.alternateSecret;
                // A null default means a missing value comes back as null, which is what the check
                // below tests.
                decryptedValue = preferencesIf.getSecuredStringValue(oldKey, keys.get(i), null);
                if ( decryptedValue != null ) {
                    preferencesIf.setSecuredStringValue(newKey, keys.get(i), decryptedValue);
                } else {
                    LogAdapter.verbose("BookDatabaseHelper",
                            "upgradeMisano2LegacyEncryptedData: " +
                                    "No decrypted value returned for Key=\"" + keys.get(i) + "\"");
                }
            }
        } catch (Exception exception) {
            LogAdapter.error("BookDatabaseHelper",
                    "upgradeMisano2LegacyEncryptedData: Exception: " + exception.getMessage(), exception);
        }
    }

    /**
     * Only acts when the active secret equals alternateSecret. In that case values move from keys
     * suffixed with alternateSecret to keys suffixed with ReaderAppKeys.secretValue.
     */
    private void reEncryptMisanoReaderAppEncryptedData() {
        LogAdapter.verbose("BookDatabaseHelper", "reEncryptMisanoReaderAppEncryptedData");
        if ( WebApiKeys.alternateSecret.equals(WebApiKeys.activeSecret) ) {
            LogAdapter.verbose("BookDatabaseHelper",
                    "reEncryptMisanoReaderAppEncryptedData: " +
                            "calling reEncryptReaderAppEncryptedData with MisanoConsumerSecret");
            reEncryptReaderAppEncryptedData(WebApiKeys.alternateSecret, ReaderAppKeys.secretValue);
        }
    }

    /**
     * Same four names and loop as the version-3 migration, but the key suffix changes from
     * oldSecretValue to newSecretValue. Old entries are left in place, and an exception stops the
     * remaining names.
     */
    private void reEncryptReaderAppEncryptedData(String oldSecretValue, String newSecretValue) {
        LogAdapter.verbose("BookDatabaseHelper", "reEncryptReaderAppEncryptedData");
        try {
            AppNetworkPreferencesIf preferencesIf = AppNetworkPreferencesIf.getInstance();
            List<String> keys = new ArrayList<String>();
            keys.add("accessToken");
            keys.add("accessSecret");
            keys.add(WebApiConstants.Keys.EMAIL);
            keys.add("extraval");
            String key;
            String decryptedValue;

            for (int i = 0; i < keys.size(); i++) {
                key = keys.get(i);
                decryptedValue = preferencesIf.getSecuredStringValue(key + oldSecretValue, key, null);
                if ( decryptedValue != null ) {
                    preferencesIf.setSecuredStringValue(key + newSecretValue, key, decryptedValue);
                } else {
                    LogAdapter.verbose("BookDatabaseHelper",
                            "reEncryptReaderAppEncryptedData: " +
                                    "No decrypted value returned for Key=\"" + key + "\"");
                }
            }
        } catch (Exception exception) {
            LogAdapter.error("BookDatabaseHelper",
                    "reEncryptReaderAppEncryptedData: Exception: " + exception.getMessage(), exception);
        }
    }

    /**
     * set IBookDBCreationDoneCB
     */
    public static void setDBCreationDone(IBookDBCreationDoneCB iBookDBCreationDoneCB) {
        // Replaces any earlier callback; passing null turns notifications off for every helper.
        m_iDBCreationDoneCB = iBookDBCreationDoneCB;
    }

    // Interface
    public interface IBookDBCreationDoneCB {
        /**
         * Receives true when the tables were created and false after an SQLiteException; the
         * constructor also calls it, with true.
         */
        void isBookDBCreationDone(boolean isCreationDone);
    }
}
