/*
 * Keeps the books and duplicates tables of the reader's SQLite database behind one shared
 * instance, converting rows to Book and DuplicateBook objects and back. Most reads and writes take
 * dbLock and first pass sanityCheckDBhelper, so after closeBookDB they return empty, null, zero or
 * false instead of touching a closed database. Book writes can notify DbListener with an opcode
 * and queue an ExternalDBTask carrying the book's absolute path. Series queries are built with the
 * quoting helpers equalsCondition and notEqualsCondition, then narrowed in memory by series order.
 * getSortKey caches a per-language regex for the sort columns, and the summary view methods turn
 * book lists into MatrixCursor rows.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.icu.text.Transliterator;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.models.DuplicateBook;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.extdb.ExternalDBTask;
import com.draratro.drbd.mobile.reader.librarycode.extdb.ExternalDBTaskScheduler;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.tablet.reader.st.other.summary.SummaryMarkupInfo;

import app.storage.ContentFileManager;
import app.mtp.FileRemover;
import app.library.BookUtils;
import app.library.DefaultThumbnails;
import logging.BooleanLogger;
import app.resources.ErrorLogUtil;
import app.resources.SdScanManager;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Holds static state (the cached sort pattern and language, plus the singleton) and per-instance
 * state (the helper, the lock and the force-update set); the database handle itself is the
 * database field inherited from BaseDbOperation. The Range suppression silences the lint warning
 * on Cursor.getColumnIndex, which returns -1 for an unknown column, so each getColumnIndex call
 * here relies on that column being present in the query's result.
 */
@SuppressLint({ "Range" })
public class BookDbOperation extends BaseDbOperation
{
    // Leading characters stripped from titles before sorting.
    public static final char[] sortLeadingChars   = new char[] {
            (char) 0x0020,  // Space
            (char) 0x0022,  // Quotation mark
            (char) 0x0027,  // Apostrophe
            (char) 0x0028,  // Left parenthesis
            (char) 0x002E   // Full stop
        };

    // German special characters.
    public static final char[] germanSortChars    = new char[] {
       };

    // French special characters.
    public static final char[] frenchSortChars    = new char[] {
            (char) 0x00AB   // Left angle guillemet
       };

    // getSortKey adds these marks inside the leading character class of the sort regex for the
    // language branch that selects them, so they are stripped from the start of a title just like
    // a space or a quotation mark.
    public static final char[] invertedPunctuationChars   = new char[] {
            (char) 0x00BF,  // Inverted question mark
            (char) 0x00A1   // Inverted exclamation mark
       };

    // Japanese special characters.
    public static final char[] japaneseSortChars  = new char[] {
       };

    // getSortKey joins each prefix array with '|' into an optional group placed after the leading
    // character class, so every entry is a regular-expression alternative tried at the start of
    // the trimmed, lower-cased value. An entry must be lower case to match, and any regex
    // metacharacters in it keep their special meaning.
    public static final String[] englishSortPrefixes = new String[] { "", "", "" };
    public static final String[] frenchSortPrefixes = new String[] { "", "", "", "", "", "" };
    public static final String[] invertedPunctuationLanguagePrefixes = new String[] { "", "", "", "", "", "", "", "" };
    public static final String[] italianSortPrefixes = new String[] { "", "", "", "", "", "", "", "", "", "", "" };
    public static final String[] secondaryLanguageSortPrefixes = new String[] { "", "", "", "" };
    public static final String[] tertiaryLanguageSortPrefixes = new String[] { "", "", "", "", "", "", "", "" };
    public static final String[] japaneseSortPrefixes = new String[] { "", "", "" };


    // Regular expression used for stripping any leading characters and prefixes when
    // updating the sort title member.
    public static Pattern sortPattern = null;

    // Language code for the current sort pattern (it changes when the device language changes).
    public static String sortLanguage = null;

    public static Transliterator transliterator = null;

    // Set by getInstance and cleared by closeBookDB, so the next getInstance after a close builds
    // a new object and reopens the database. References kept to the old object stay usable, but
    // its calls fail sanityCheckDBhelper.
    public static BookDbOperation instance = null;

    // Serialises database work inside this instance. It is a different monitor from the one the
    // synchronized methods use, which is why closeBookDB takes both. Java monitors are reentrant,
    // so a method holding this lock may call getBookList, update, addBook or delete, which take it
    // again on the same thread.
    public final Object dbLock = new Object();

    // Null until initBookDB runs and again after closeBookDB. sanityCheckDBhelper tests this field
    // rather than database, so the two are always set and cleared together.
    public BookDatabaseHelper dbHelper = null;
    // Primary keys whose successful update must reach DbListener even when the caller passes
    // dbListenerUpdate false. The set is created by the first addForceUpdateForBook and set back
    // to null by clearForceUpdateOnBooks, so readers test it for null first.
    public HashSet < Integer > forceUpdateBookIds = null;

    // Writes only when LogAdapter.devMode is set, so errors routed through here are dropped in
    // other builds. The Crashlytics calls placed next to many of its uses still record those
    // errors.
    public static void logError(final String message, final Exception ex){
        //Enable logging for Development mode
        if (LogAdapter.devMode)
            LogAdapter.error("BookDbOperation", message, ex);
    }

    public static void logDebug(final String message)
    {
        //Enable logging for Development mode
        if (LogAdapter.devMode)
            LogAdapter.verbose("BookDbOperation", message);
    }

    // Opens the database once; a second call finds dbHelper set and only logs. After opening, it
    // checks the books table against BookColumns.columnNames through BaseDbOperation.checkColumns,
    // and on API level 30 or later it registers a FullwidthHalfwidthOperator with
    // TransliterationRegistry for this database. Because the method is synchronized on the
    // instance, two threads calling it together cannot create two helpers.
    public synchronized void initBookDB(final Context c)
    {
        if (null == dbHelper)
        {
            LogAdapter.verbose("BookDbOperation", "initBookDB:");
            dbHelper = new BookDatabaseHelper(c);
            database = dbHelper.getWritableDatabase();
            BaseDbOperation.checkColumns(database, "BookDbOperation", "books", BookColumns.columnNames);

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
            {
                TransliterationRegistry.registerTransliterator(database, new FullwidthHalfwidthOperator());
            }
        }
        else
        {
            LogAdapter.verbose("BookDbOperation", "initBookDB: bHelper is already initialized.");
        }
    }

    // Creates the shared instance on first use and opens it with the application context from
    // ClientConfigMgr. The method is synchronized on the class, so concurrent first calls still
    // produce a single instance and a single open.
    public static synchronized BookDbOperation getInstance() {
        if (null == instance) {
            instance = new BookDbOperation();
            instance.initBookDB(ClientConfigMgr.getAppContext());
        }

        return instance;
    }

    // Takes the instance monitor and then dbLock, so no query or write of this object runs while
    // the handles close. database is closed and nulled before dbHelper; nulling dbHelper is what
    // makes later calls fail sanityCheckDBhelper. An exception while closing is logged, and the
    // shared instance is still cleared, so getInstance opens afresh next time.
    public synchronized void closeBookDB()
    {
        try
        {
            synchronized(dbLock)
            {
                try
                {
                    LogAdapter.verbose("BookDbOperation", "closeBookDB:");
                    if (null != database)
                    {
                        database.close();
                        database = null;
                    }
                    if (null != dbHelper)
                    {
                        dbHelper.close();
                        dbHelper = null;
                    }
                }
                catch (Exception e)
                {
                    LogAdapter.error("BookDbOperation", "closeBookDB", e);
                }
            }

            instance = null;
        }
        catch (Exception ex)
        {
            LogAdapter.error("BookDbOperation", "closeBookDB", ex);
        }
    }

    // Returns the first column of the first row as text. It returns the empty string when the
    // helper is missing or the query yields no columns or no rows, and a BLOB value is replaced by
    // fixed warning text rather than converted. Unlike most methods here, it rethrows failures
    // after logging, and the cursor is closed in every case.
    public String getSingleField(String query) throws Exception
    {
        LogAdapter.verbose("BookDbOperation", "getSingleField()");

        String message = "getSingleField(): " + query;
        String ret = "";

        synchronized(dbLock)
        {
            logDebug(message);
            if (!sanityCheckDBhelper())
                return ret;

            Cursor c = null;
            try
            {
                c = database.rawQuery(query, null);

                if (c != null) {
                    String[] colNames = c.getColumnNames();

                    if (colNames.length != 0) {
                        String columnName = colNames[0];
                        if (c.moveToFirst()) {
                            if (c.getType(c.getColumnIndex(columnName)) == Cursor.FIELD_TYPE_BLOB)
                                ret = "blob, don't edit!";
                            else
                                ret = c.getString(c.getColumnIndex(columnName));
                        }
                    }
                }
            }
            catch (SQLiteDiskIOException e){
                logError("SQLException: " + message + " \n" + e.toString(), e);
                throw e;
            }
            catch (Exception e)
            {
                logError("SQLException: " + message + " \n" + e.toString(), e);
                throw e;
            }
            finally
            {
                BookDbOperation.closeCursor(c);
            }
        }

        return ret;
    }

    // Null-safe close used by every query path here. An exception from close is logged and
    // swallowed, so it cannot replace an exception already propagating from the try block whose
    // finally calls this.
    public static void closeCursor(final Cursor cursor) {
        if (null != cursor) {
            try {
                cursor.close();
            }
            catch (Exception e) {
                LogAdapter.error("BookDbOperation", "closing cursor: caught exception: ", e);
            }
        }
    }

    // Targets rows whose bookstate is hidden or whose displaystatus is not 1, in storage-only
    // mode. Only the matching rows that have a storage path are deleted, through
    // Book.delete(false).
    public void wipeHiddenContents() {
        LogAdapter.verbose("BookDbOperation", "wipeHiddenContents()");
        wipeContentsWithCondition("( bookstate == 'hidden' OR displaystatus != 1 ) ", true);
    }

    /***
     * Wipes the books matching the condition.
     *
     * @param isStorageDBOnly if true, books with a storage path are deleted through Book.delete(false),
     *                              else their thumbnail, annotation and collection entries are removed and the book row is deleted.
     */
    public void wipeContentsWithCondition(final String condition, final boolean isStorageDBOnly) {

        // The condition is pasted after WHERE unchanged, so it must be valid SQL for the books
        // table. getBookList is called while dbLock is held, which works because the same thread
        // reenters the lock. An exception on any book is logged and ends the loop: books already
        // deleted stay gone and the rest stay in place.
        synchronized (dbLock) {
            if (!sanityCheckDBhelper()) {
                LogAdapter.verbose("BookDbOperation", "sanityCheck failed");
                return;
            }

            try {
                ArrayList<Book> books = getBookList("SELECT * FROM books WHERE " + condition, null);

                if(null == books)
                    return ;
                if(isStorageDBOnly) {
                    for (int i = 0; i < books.size(); i++) {
                        Book book = books.get(i);
                        // In this mode, rows with an empty storage path are skipped and stay in
                        // the table.
                        if (!book.getStorage_path().isEmpty()) {
                            book.delete(false);
                        }
                    }
                } else {
                    // Full cleanup removes the thumbnail, the annotations and the collection
                    // membership before the row itself. delete(book, false) also queues an
                    // ExternalDBTask for the book's path but sends no DbListener notice.
                    for (int i = 0; i < books.size(); i++) {
                        Book book = books.get(i);
                        ThumbnailDbOperation.getInstance().removeThumbnail(book);
                        AnnotationDbOperation.getInstance().deleteAnnotation(book);
                        CollectionDbOperation.getInstance().removeBookFromAllCollections(book, false);
                            delete(book, false);
                        }
                    }
            } catch( Exception e ) {
                LogAdapter.error("BookDbOperation", " Exception : " + e.toString());
            }

        }
    }

    // Removes every row whose content_owner is content_owner_entitlement or
    // content_owner_unlinked. It uses the full cleanup of thumbnails, annotations and collections
    // that the non-storage mode of wipeContentsWithCondition performs.
    public void wipeSonyContents() {
        LogAdapter.verbose("BookDbOperation", "wipeSonyContents()");
        wipeContentsWithCondition("( content_owner='content_owner_entitlement' OR content_owner='content_owner_unlinked' ) ", false);
    }
    
    // Writes the configured upgrade-from version into the SQLite user version of the open
    // database, so a later open through an SQLiteOpenHelper sees that older version. Errors are
    // logged, not thrown.
    public synchronized void clearVersion() {
    	synchronized (dbLock) {
    		try {
        		if(null != this.database)
        		this.database.setVersion(ClientConfigMgr.getInstance().getDBUpgradeFromVersion());
    		}
    		catch (Exception e) {
    			LogAdapter.error("BookDbOperation", "" + e.getMessage());
    		}
    	}
    }
    
    /**
     * Copies the front covers stored in the books table into the thumbnail database.
     */
    public void moveThumbNails(final Activity act, final ProgressDialog pd, final String fmt)
    {
        // Holds dbLock for the whole copy and adds each thumbnail through ThumbnailDbOperation.
        // The counter grows for every row read, including rows whose cover bytes are empty, so the
        // dialog shows rows scanned: with fmt set to Moved %d it shows Moved 1, Moved 2 and so on.
        // The dialog text is posted with runOnUiThread because this loop runs on the calling
        // thread.
        LogAdapter.verbose("BookDbOperation", "moveThumbNails()");
        synchronized (dbLock)
        {
            Cursor c = null;
            try
            {
                logDebug("moveThumbNails()");

                if (!sanityCheckDBhelper())
                    return;

                // Aliases the books columns to the names
                // Thumbnail.getThumbnailFromCursorWithOlderFormat reads, with the constant '-1'
                // filling its _id column. Only rows whose frontcover text is not empty are read.
                c = database.rawQuery("SELECT '-1' as _id, bookid as sony_id, entitlementbookid as entitlement_id, extstorage as path, frontcover as frontcover from books where frontcover!=''", null);
                if (c != null && c.moveToFirst())
                {
                    int count = 0;
                    do
                    {
                        Thumbnail tb = Thumbnail.getThumbnailFromCursorWithOlderFormat(c);
                        tb.setPrimaryKey(-1);
                        if (tb.getFrontcover().length > 0)
                        {
                            ThumbnailDbOperation.getInstance().addThumbnail(tb,false);
                        }

                        ++count;
                        final String message = String.format(fmt, count);
                        act.runOnUiThread(new BookDbOperationClosure2(pd, message));
                    } while (c.moveToNext());
                }
            }
            catch (Exception e)
            {
                // Thumbnails copied before a failure stay copied; the loop stops and the error is
                // logged.
                LogAdapter.error("BookDbOperation", "Below error is OK.");
                logError("SQLException: moveThumbNails() \n" + e.toString(), e);
            }
            finally
            {
                BookDbOperation.closeCursor(c);
            }
        }
    }

    /**
     * Rewrites the stored paths of all books and duplicate books, reporting progress on the dialog.
     */
    public void fixBookPaths(final Activity act, final ProgressDialog pd, final String fmt)
    {
        // Runs in two passes with separate counters, so the dialog counts from 1 again for the
        // duplicates. Book paths go through ContentFileManager.normalizeStoragePath and are saved
        // with updateBookInternal(book, false, false), so the rewrite sends no DbListener notice
        // and queues no ExternalDBTask. An error on one entry is logged and the loop goes on. The
        // progress text is posted for every entry, with or without a path.
        int bookCount = 0;
        for (Book book : getAll())
        {
            String storagePath = book.getStorage_path();
            if (!TextUtils.isEmpty(storagePath))
            {
                try
                {
                    book.setStorage_path(ContentFileManager.normalizeStoragePath(storagePath));
                    updateBookInternal(book, false, false);
                }
                catch (Exception e)
                {
                    ErrorLogUtil.logException(e, new StringBuilder(""), "BookDbOperation");
                }
            }
            ++bookCount;
            final String message = String.format(fmt, bookCount);
            act.runOnUiThread(new BookDbOperationClosure3(pd, message));
        }

        int duplicateCount = 0;
        for (DuplicateBook dp : getAllDuplicateTableBooks())
        {
            String path = dp.getPath();
            if (!TextUtils.isEmpty(path))
            {
                try
                {
                    // The object gets the relative path, but the original path is passed
                    // separately. updateDuplicateBook2 finds the row with WHERE path=?, and the
                    // stored row still holds the old value.
                    dp.setPath(ContentFileManager.toRelativePath(path));
                    updateDuplicateBook2(dp, path);
                }
                catch (Exception e)
                {
                    ErrorLogUtil.logException(e, new StringBuilder(""), "BookDbOperation");
                }
            }
            ++duplicateCount;
            final String message = String.format(fmt, duplicateCount);
            act.runOnUiThread(new BookDbOperationClosure4(pd, message));
        }
    }

    // Immutable counts from one addEntitlements call. It is an inner, non-static class, so
    // creating one needs an enclosing BookDbOperation, which addEntitlements supplies implicitly.
    public class AddEntitlementsResult {
    	public final int updateSuccessCount;
    	public final int updateFailedCount;
    	public final int insertSuccessCount;
    	public final int insertFailedCount;

    	public AddEntitlementsResult(int updateSuccessCount, int updateFailedCount, int insertSuccessCount, int insertFailedCount) {
    		this.updateSuccessCount = updateSuccessCount;
    		this.updateFailedCount = updateFailedCount;
    		this.insertSuccessCount = insertSuccessCount;
    		this.insertFailedCount = insertFailedCount;
    	}

		public int getUpdateSuccessCount() {
			return updateSuccessCount;
		}

		public int getUpdateFailedCount() {
			return updateFailedCount;
		}

		public int getInsertSuccessCount() {
			return insertSuccessCount;
		}

		public int getInsertFailedCount() {
			return insertFailedCount;
		}
    }

    // Each fire method sends DbListener a blank Book whose opcode is its only payload, so
    // listeners tell the four events apart by that number alone.
    public static void fireAddEntitlementsListener()
    {
        LogAdapter.verbose("BookDbOperation", "fireEntitlementSyncListener");

        Book book = new Book();
        book.setOpcode(259);
        DbListener.getInstance().callUpdateListener(book, 1);
    }

    // addEntitlements and deleteOutdated call this once per batch instead of notifying once per
    // book.
    public static void fireDbListener()
    {
        LogAdapter.verbose("BookDbOperation", "fireDbListener");

        // Report update
        Book book = new Book();
        book.setOpcode(256);
        DbListener.getInstance().callUpdateListener(book, 1);
    }

    public static void fireDownloadCompleteListener()
    {
        LogAdapter.verbose("BookDbOperation", "fireDownloadCompleteListener");

        Book book = new Book();
        book.setOpcode(258);
        DbListener.getInstance().callUpdateListener(book, 1);
    }

    public static void fireUpdateUnpurchasedSeriesBooksCompleteListener()
    {
        LogAdapter.verbose("BookDbOperation", "fireUpdateUnpurchasedSeriesBooksCompleteListener");

        Book book = new Book();
        book.setOpcode(261);
        DbListener.getInstance().callUpdateListener(book, 1);
    }

    public void debugDumpDB()
    {
        debugDumpDB("");
    }

    // Loads every row through getAll and logs one block per book at verbose level, so a large
    // library builds one Book per row in memory.
    public void debugDumpDB(final String forReason)
    {
        logLine("----------------------------------- (internal) book.db --");
        if (null != forReason && !forReason.isEmpty())
        {
            logLine(forReason);
        }
        int bookCount = 0;
        for (Book book : getAll())
        {
            ++bookCount;
            logLine("==============================================" + "\n" + "primaryKey   : " + book.getPrimaryKey() + "\n" + "title        : "
                    + book.getTitle() + "\n" + "contentOwner : " + book.getContent_owner() + "\n" + "state        : " + book.getBook_state() + "\n"
                    + "storageID    : " + book.getStorage_id() + "\n" + "storagePath  : " + book.getStorage_path());
        }
        logLine("entry num : " + bookCount);
        logLine("----------------------------- (internal) book.db end ----");
    }

    // Counts by loading every row as a Book and iterating, not with a COUNT query.
    public void debugDumpDBEntryNum(final String forReason)
    {
        int bookCount = 0;
        for (Book book : getAll())
        {
            ++bookCount;
        }
        if (null != forReason && !forReason.isEmpty())
        {
            logLine(forReason + " (internal) book.db entry num : " + bookCount);
        }
        else
        {
            logLine("(internal) book.db entry num : " + bookCount);
        }
    }

    public void debugDumpLine(final ArrayList<Book> books)
    {
        for (Book book : books)
        {
            book.debugDumpLine("BookDbOperation");
        }
    }

    // The cursor is closed in finally right after DuplicateBook.getListFromCursor builds the list,
    // so the returned objects must not keep reading from it.
    public ArrayList<DuplicateBook> getAllDuplicateTableBooks()
    {
        String query = "SELECT * FROM duplicates;";

        Cursor c = null;

        try
        {
            c = getBookListCursor(query, null);
            ArrayList<DuplicateBook> ids = DuplicateBook.getListFromCursor(c);
            return ids;
        }
        finally
        {
            BookDbOperation.closeCursor(c);
        }
    }

    /**
     * Select the most recently created book from the given list.
     *
     * @param books book list
     * @return Book or null if books is empty
     */
    public static Book selectMostRecentBook(ArrayList<Book> books) {
        // Works in two passes. The first finds the latest created date, the second collects every
        // book with exactly that date, and the first of those in list order is returned. With
        // created dates 5, 9 and 9, the second book is returned. An empty list gives null after an
        // error log.
        LogAdapter.verbose("BookDbOperation", "selectBookByPriority()" + "\n" + " books : " + books);

        if (books.isEmpty())
        {
            LogAdapter.error("BookDbOperation", "param invalid");
            return null;
        }

        LogAdapter.verbose("BookDbOperation", "selectMostNewlyCreatedBook()" + "\n" + " books : " + books);

        Timestamp maxTime = null;
        ArrayList<Book> foundBooks = null;

        if (books.isEmpty()) {
            LogAdapter.error("BookDbOperation", "books is null");
        }
        else {
            // Determine what the latest time is
            for (final Book book : books) {
                final Timestamp createdDate = book.getCreateddate();
                if ((null == maxTime) || createdDate.after(maxTime)) {
                    maxTime = createdDate;
                }
            }

            // Find all books that match that time
            foundBooks = new ArrayList<Book>();
            for (final Book book : books) {
                if (book.getCreateddate().equals(maxTime)) {
                    foundBooks.add(book);
                }
            }
        }

        final int foundSize = foundBooks.size();

        // if there is one book, return it
        if (foundSize == 1) {
            return foundBooks.get(0);
        }

        // If there were multiple, return the first one
        return foundBooks.get(0);
    }

    /**
     * select books with a larger series order than the current book
     *
     * @param books book list
     * @return matching books, or null for invalid param
     */
    private static ArrayList<Book> selectLargerSeriesOrderBooks(final ArrayList<Book> books, final Book currentBook) {
        // Keeps books whose series order is strictly greater than the current book's, in their
        // original order; equal orders are dropped. With the current order 3 and list orders 1, 3,
        // 4 and 7, the books with 4 and 7 remain.
        LogAdapter.verbose("BookDbOperation", "selectLargerSeriesOrderBooks()" + "\n" + " books : " + books + "\n" + " currentBook : "
                + currentBook);

        if (books.size() == 0 || currentBook == null) {
            LogAdapter.error("BookDbOperation", "param invalid");
            return null;
        }

        final long currentBookSeriesOrder = currentBook.getSeriesOrder();

        final ArrayList<Book> matchBooks = new ArrayList<Book>();
        for (final Book book : books) {
            if (currentBookSeriesOrder < book.getSeriesOrder()) {
                matchBooks.add(book);
            }
        }

        return matchBooks;
    }

    /**
     * select books with a smaller series order than the current book
     *
     * @param books book list
     * @return matching books, or null for invalid param
     */
    private static ArrayList<Book> selectSmallerSeriesOrderBooks(final ArrayList<Book> books, final Book currentBook) {
        // Mirrors selectLargerSeriesOrderBooks with a strict less-than: with the current order 3
        // and list orders 1, 3, 4 and 7, only the book with 1 remains.
        LogAdapter.verbose("BookDbOperation", "selectSmallerSeriesOrderBooks()" + "\n" + " books : " + books + "\n" + " currentBook : "
                + currentBook);

        if (books.size() == 0 || currentBook == null) {
            LogAdapter.error("BookDbOperation", "param invalid");
            return null;
        }

        final long currentBookSeriesOrder = currentBook.getSeriesOrder();

        final ArrayList<Book> matchBooks = new ArrayList<Book>();
        for (final Book book : books) {
            if (currentBookSeriesOrder > book.getSeriesOrder()) {
                matchBooks.add(book);
            }
        }

        return matchBooks;
    }

    /**
     * select book with smallest series order from given list. In case books have same series order, the most recently created book is chosen.
     *
     * @param books book list
     * @return book if there is one book having smallest series order or
     *              date added is newest if there are multiple books having the smallest series order
     *              null for invalid param
     */
    private static Book selectMinimumSeriesOrderBook(final ArrayList<Book> books)
    {
        // The first loop starts from Long.MAX_VALUE and finds the lowest series order; the second
        // collects every book with that order. A single match is returned directly, and ties go to
        // selectMostRecentBook. With orders 4, 7 and 4, both books with 4 match, and the one with
        // the later created date wins.
        LogAdapter.verbose("BookDbOperation", "selectMinimumSeriesOrderBook()" + "\n" + " books : " + books);

        if (books.isEmpty())
        {
            LogAdapter.error("BookDbOperation", "param invalid");
            return null;
        }

        // Find min series order
        long minSeriesOrder = Long.MAX_VALUE;
        for (final Book book : books)
        {
            if (book.getSeriesOrder() < minSeriesOrder)
            {
                minSeriesOrder = book.getSeriesOrder();
            }
        }

        // Find books that match that min
        final ArrayList<Book> matchBooks = new ArrayList<Book>();
        for (final Book book : books)
        {
            if (book.getSeriesOrder() == minSeriesOrder)
            {
                matchBooks.add(book);
            }
        }
        dumpBooks(matchBooks, "min book");

        // if there is one book add, return it
        if (matchBooks.size() == 1)
        {
            return matchBooks.get(0);
        }

        // If there were multiple, then return the most recently added book
        return selectMostRecentBook(matchBooks);
    }

    /**
     * Select the book with maximum series order
     *
     * @param books books
     * @return book with maximum series order. In case more than 1 book have same series order,
     *          return the one which most newly created out of them
     */
    private static Book selectMaximumSeriesOrderBook(final ArrayList<Book> books)
    {
        // Uses the same two-loop scheme, starting from Long.MIN_VALUE, to find the highest order.
        // With orders 2, 6 and 6, the two sixes tie and selectMostRecentBook picks between them by
        // created date.
        LogAdapter.verbose("BookDbOperation", "selectMaximumSeriesOrderBook()" + "\n" + " books : " + books);

        if (books.isEmpty()) {
            LogAdapter.error("BookDbOperation", "param invalid");
            return null;
        }

        long maxSeriesOrder = Long.MIN_VALUE;
        for (final Book book : books) {
            if (book.getSeriesOrder() > maxSeriesOrder) {
                maxSeriesOrder = book.getSeriesOrder();
            }
        }

        final ArrayList<Book> matchBooks = new ArrayList<Book>();
        for (final Book book : books) {
            if (book.getSeriesOrder() == maxSeriesOrder) {
                matchBooks.add(book);
            }
        }
        dumpBooks(matchBooks, "max book");

        // If there was one book, return it
        if (matchBooks.size() == 1) {
            return matchBooks.get(0);
        }

        // Else, return the one newest one
        return selectMostRecentBook(matchBooks);
    }

    // Returns the value lower-cased with leading sort characters and prefixes of the current language removed
    public static String getSortKey(final String value) {
        // Null and empty values come back unchanged. The pattern is rebuilt only when none exists
        // or the default locale's language differs from the cached sortLanguage, so a language
        // change on the device takes effect on the next call. Both caches are plain static fields
        // shared by every caller.
        if(TextUtils.isEmpty(value))
            return value; // return non sortable string in case of null/empty value

        Pattern resetSortPattern = null;

        final String current_language = Locale.getDefault().getLanguage();
        if ( sortLanguage == null || !sortLanguage.equals(current_language) || sortPattern == null) {

            final StringBuilder builder = new StringBuilder(64);
            String[] sortArticles = null;
            char[] sortChars = null;
            // StringBuilder.append(char[]) adds the characters themselves, not the array's
            // toString. The class therefore reads ^[ followed by space, quotation mark,
            // apostrophe, left parenthesis and full stop, then any language-specific characters,
            // then ]*.
            builder.append("^[");
            builder.append(sortLeadingChars);

            // A language without its own branch gets only the common leading characters and no
            // prefix group.
            if (!TextUtils.isEmpty(current_language)) {
                if (current_language.equals(Locale.ENGLISH.getLanguage())) {
                    sortArticles = englishSortPrefixes;
                } else if (current_language.equals(Locale.GERMAN.getLanguage())) {
                    sortChars = germanSortChars;
                } else if (current_language.equals(Locale.FRENCH.getLanguage())) {
                    sortArticles = frenchSortPrefixes;
                    sortChars = frenchSortChars;
                } else if (current_language.equals(Locale.JAPANESE.getLanguage())) {
                    sortArticles = japaneseSortPrefixes;
                    sortChars = japaneseSortChars;
                } else if (current_language.equals("")) {
                    sortArticles = invertedPunctuationLanguagePrefixes;
                    sortChars = invertedPunctuationChars;
                } else if (current_language.equals(Locale.ITALIAN.getLanguage())) {
                    sortArticles = italianSortPrefixes;
                } else if (current_language.equals("")) {
                    sortArticles = secondaryLanguageSortPrefixes;
                } else if (current_language.equals("")) {
                    sortArticles = tertiaryLanguageSortPrefixes;
                }
            }

            if (sortChars != null) {
                builder.append(sortChars);
            }

            builder.append("]*");

            if (sortArticles != null) {
                builder.append('(');
                // The joined prefixes sit in one optional group right after the character run. At
                // most one prefix is removed, and only when it directly follows the stripped
                // leading characters.
                builder.append(android.text.TextUtils.join("|", sortArticles));
                builder.append(")?");
            }

            LogAdapter.debug("BookDbOperation", " -- Regular Expression string for sort title: " + builder.toString());

            resetSortPattern = Pattern.compile(builder.toString());
            sortLanguage = current_language;
            sortPattern = resetSortPattern;
        }

        // The value is trimmed and lower-cased in the default locale before matching. Because the
        // pattern is anchored with ^, replaceAll can only remove text at the start. With a German
        // locale, which adds no prefix group, a title made of a space, a quotation mark, a left
        // parenthesis and Zug is trimmed, lower-cased and stripped to zug.
        String sortKey = sortPattern.matcher(value.trim().toLowerCase()).replaceAll("");
        LogAdapter.debug("BookDbOperation", "getStringForSorting --- Changed '" + value + "" + sortKey + "'");
        return sortKey;
    }

    public static String makeSonyEpisodeIndex(int index) {
        return String.format("", index, index).replace(' ', '0');
    }

    /**
     * Update a book's sort strings without saving to database
     *
     * @param book
     */
    public static void updateBookSorter(final Book book) {

        // Picks the sort title in this order: the stored publication-name sorter as it is, else
        // the key of the prism publication name, else the key of the title. The author sorter is
        // likewise used as it is, falling back to the key of the author. With an empty sorter and
        // prism name and a German locale, a title made of a quotation mark and Zug sorts as zug.
        // Nothing is written to the database; addBook and addEntitlements call this before saving.
        String title = book.getPublicationNameSorter();
        if(TextUtils.isEmpty(title)){
            title = book.getPrismPublicationName();
            if(TextUtils.isEmpty(title)){
                title = book.getTitle();
                title = getSortKey(title);
            }else{
                title = getSortKey(title);
            }
        }

        book.setSortTitle(title);
        String author = book.getAuthorSorter();
        if(TextUtils.isEmpty(author)){
            author = getSortKey(book.getAuthor());
        }
        book.setSortAuthor(author);
    }

    // A null or empty list is logged as an error and prints nothing. Otherwise each book is dumped
    // with its zero-based position as the tag.
    public static void dumpBooks(final ArrayList<Book> books, final String tag)
    {
        if (null == books)
        {
            LogAdapter.error("BookDbOperation", "books are null");
            return;
        }

        if (books.size() == 0)
        {
            LogAdapter.error("BookDbOperation", "books is empty");
            return;
        }

        logLine("=========================");
        logLine("<" + tag + "> start");
        int i = 0;
        for (final Book book : books)
        {
            dumpBook(book, Integer.toString(i));
            ++i;
        }
        logLine("<" + tag + "> end");
        logLine("=========================");
    }

    public static void dumpBook(final Book book, final String tag)
    {
        if (null == book)
        {
            LogAdapter.error("BookDbOperation", "book is null");
            return;
        }

        logLine("-----------------------------------------------------");
        logLine("[" + tag + "]");
        logLine("Language               : " + book.getLanguage());
        logLine("Title                  : " + book.getTitle());
        logLine("TitleSorter            : " + book.getTitleSorter());
        logLine("AuthorSorter           : " + book.getAuthorSorter());
        logLine("PublicationNameSorter  : " + book.getPublicationNameSorter());
        logLine("SonyEpisodeSortKey     : " + book.getSonyEpisodeSortKey());
        logLine("Publisher              : " + book.getPublisher());
        logLine("SonyPublicationNameId  : " + book.getSonyPublicationNameId());
        logLine("PrismPublicationName   : " + book.getPrismPublicationName());
        logLine("SyncBookId             : " + book.getSyncBookId());
        logLine("BookFormat             : " + book.getBookFormat());
        logLine("Markup                 : " + book.getMarkup_Synctime());
        logLine("PrimaryKey             : " + book.getPrimaryKey());
        logLine("Author                 : " + book.getAuthor());
        logLine("AllAuthors             : " + book.getAllAuthors());
        logLine("AllAuthorsInSingleLine : " + book.getAllAuthorsInSingleLine());
        logLine("AllAuthorsSorter       : " + book.getAllAuthorsSorter());
        logLine("Genre                  : " + book.getGenre());
        logLine("GenreSorter            : " + book.getGenreSorter());
        logLine("Createddate            : " + book.getCreateddate());
        logLine("Modifieddate           : " + book.getModifieddate());
        logLine("Bookid                 : " + book.getBookid());
        logLine("Read                   : " + book.getRead_level());
        logLine("Book                   : " + book.getBook_state());
        logLine("Content                : " + book.getContent_url());
        logLine("Thumbnail              : " + book.getThumbnail_url());
        logLine("Web                    : " + book.getWeb_detail());
        logLine("Storage                : " + book.getStorage_path());
        logLine("Entitlement            : " + book.getEntitlement_book_id());
        logLine("StoreId                : " + book.getStoreId());
        logLine("Purchase               : " + book.getPurchase_time());
        logLine("Reading                : " + book.getReading_time());
        logLine("File                   : " + book.getFile_size());
        logLine("UserPrefs              : " + book.getUserPrefs());
        logLine("BookType               : " + book.getBookType());
        logLine("Accrual                : " + book.getAccrual_method());
        logLine("EnhancedContent        : " + book.getEnhancedContent());
        logLine("Epub                   : " + book.getEpub_version());
        logLine("Content                : " + book.getContent_owner());
        logLine("Opcode                 : " + book.getOpcode());
        logLine("SortAuthor             : " + book.getSortAuthor());
        logLine("SortTitle              : " + book.getSortTitle());
        logLine("Index                  : " + book.getIndex());
    }

    public static void logLine(final String text)
    {
        LogAdapter.verbose("BookDbOperation", text);
    }

    // Inserts the values as given, without the checks addBook makes: no sort keys, no
    // existing-path or download check, no primary key rule, no DbListener notice and no
    // ExternalDBTask. A failed insert is logged and recorded to Crashlytics, and the caller is not
    // told.
    public void insertBook(ContentValues book)
    {
        LogAdapter.verbose("BookDbOperation", "dbPID: insertBook() " + android.os.Process.myPid());
        synchronized(dbLock)
        {
            logDebug("insertBook() ");

            if (!sanityCheckDBhelper())
                return;

            try
            {
                database.insertOrThrow("books", null, book);
            }
            catch (Exception e)
            {
                logError("SQLException: insertBook()  \n" + e.toString(), e);
                FirebaseCrashlytics.getInstance().setCustomKey("error", "BookDbOperation::insertBook exception");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public ArrayList<Book> getUnlinkedContents_where_primaryKey_is_in(Set<Integer> primaryKeys)
    {
        String query = "".concat(" ");

        Iterator iterator = primaryKeys.iterator();
        StringBuilder string = new StringBuilder("");
        // Puts a comma and space only between keys, in the set's iteration order, so keys 3 and 7
        // become 3, 7.
        while ( iterator.hasNext() ) {
            string.append( iterator.next().toString() );
            if( iterator.hasNext() ) {
                string.append(", ");
            }
        }

        query += string.append(") ").toString();

        return getUnlinkedContents(query);
    }

    public ArrayList<Book> getUnlinkedContents() {
        return getUnlinkedContents("");
    }

    // additionalOption is appended after AND unchanged, so it must be a valid SQL condition.
    // equalsCondition ends with a space, which keeps the AND from running into the quoted value.
    // With x = 1, the query ends in content_owner == 'content_owner_unlinked' AND x = 1.
    public ArrayList<Book> getUnlinkedContents(String additionalOption) {
        String query = "SELECT * FROM books WHERE ";
        query += "content_owner" + " " + equalsCondition("content_owner_unlinked");
        if (additionalOption != null && !additionalOption.isEmpty()) {
            query += "AND ";
            query += additionalOption;
        }
        return getBookList(query, null);
    }

    public ArrayList<Book> getAll()
    {
        String query = "SELECT * FROM books ";
        return getBookList(query, null);
    }

    public ArrayList<Book> getAllSonyBooks()
    {
        String query = "SELECT * FROM books WHERE content_owner='content_owner_entitlement'";
        return getBookList(query, null);
    }

    public ArrayList<Book> getAllSonyPhysicalBooks()
    {
        String query = "SELECT * FROM books WHERE (extstorage!='' AND purchasedcontent='1')";

        return getBookList(query, null);
    }

    // Doubling every single quote keeps the value one SQL string literal: O'Neil becomes ==
    // 'O''Neil' with a trailing space, so callers can append AND directly. A null condition
    // concatenates as the text null, giving == 'null'.
    public static String equalsCondition(String condition)
    {
        // Quotes are doubled so the value stays a single SQL string literal
        return "== '" + (condition == null ? null : condition.replace("'", "''")) + "' ";
    }

    public static String notEqualsCondition(String condition)
    {
        // Quotes are doubled so the value stays a single SQL string literal
        return "!= '" + (condition == null ? null : condition.replace("'", "''")) + "' ";
    }

    // Identifies the series by the publication-name id when the book has one, else by sort_title
    // compared under the UNICODE collation. It keeps only entitlement-owned rows of the same
    // book_type that are not unpurchased, free or sample, ordered by the episode sort key as text.
    // getSeriesBooks repeats these filters and also drops the current episode.
    public ArrayList<Book> getAllPurchasedSeriesBooks(final Book book)
    {
        String query = "SELECT * FROM books WHERE ";

        // Select Title
        if (TextUtils.isEmpty(book.getSonyPublicationNameId()))
        {
            query += "sort_title" + " " + equalsCondition(book.getSortTitle()) + " COLLATE UNICODE ";
        }
        else
        {
            query += "sonypublicationNameID" + " " + equalsCondition(book.getSonyPublicationNameId());
        }

        // Exclude unpurchased, free and sample books
        query += "AND ";
        query += "bookstate" + " " + notEqualsCondition("unpurchased");
        query += "AND ";
        query += "bookstate" + " " + notEqualsCondition("free");
        query += "AND ";
        query += "content_owner" + " " + equalsCondition("content_owner_entitlement");
        query += "AND ";
        query += "accrual_method" + " " + notEqualsCondition("sample");
        query += "AND ";
        query += "book_type" + " " + equalsCondition(book.getBookType());

        // Order Episode index
        query += "ORDER BY sony_episodeSortKey ";

        return getBookList(query, null);
    }

    // Unlike getAllPurchasedSeriesBooksFromTitleId, this drops hidden rows but keeps unpurchased
    // and free ones. Neither title-id variant filters on book_type.
    public ArrayList<Book> getVisiblePurchasedSeriesBooksFromTitleId(final String titleId) {
        String query = "SELECT * FROM books WHERE ";

        // Filter by publication id
        query += "sonypublicationNameID".concat(" ").concat(equalsCondition(titleId));

        // Exclude hidden and sample books
        query += "AND ";
        query += "bookstate".concat(" ").concat(notEqualsCondition("hidden"));
        query += "AND ";
        query += "content_owner".concat(" ").concat(equalsCondition("content_owner_entitlement"));
        query += "AND ";
        query += "accrual_method".concat(" ").concat(notEqualsCondition("sample"));

        // Order episode index
        query += "ORDER BY sony_episodeSortKey ";

        return getBookList(query, null);
    }

    public ArrayList<Book> getAllPurchasedSeriesBooksFromTitleId(final String titleId) {
        String query = "SELECT * FROM books WHERE ";

        // Filter by publication id
        query += "sonypublicationNameID".concat(" ").concat(equalsCondition(titleId));

        // Exclude unpurchased, free and sample books
        query += "AND ";
        query += "bookstate".concat(" ").concat(notEqualsCondition("unpurchased"));
        query += "AND ";
        query += "bookstate".concat(" ").concat(notEqualsCondition("free"));
        query += "AND ";
        query += "content_owner".concat(" ").concat(equalsCondition("content_owner_entitlement"));
        query += "AND ";
        query += "accrual_method".concat(" ").concat(notEqualsCondition("sample"));

        // Order Episode index
        query += "ORDER BY sony_episodeSortKey ";

        return getBookList(query, null);
    }

    // Selects the counterpart rows: owner content_owner_rsitem, accrual unpurchased, and state
    // unpurchased or free. These are the values makeSeriesBookFromRSItem gives the unsaved books
    // it builds.
    public ArrayList<Book> getUnpurchasedSeriesBooks(final Book book)
    {
        String query = "SELECT * FROM books WHERE ";

        // Select Title
        if (TextUtils.isEmpty(book.getSonyPublicationNameId()))
        {
            query += "sort_title" + " " + equalsCondition(book.getSortTitle()) + " COLLATE UNICODE ";
        }
        else
        {
            query += "sonypublicationNameID" + " " + equalsCondition(book.getSonyPublicationNameId());
        }

        // Select unpurchase
        query += "AND (";
        // The two bookstate tests are bracketed because SQL AND binds tighter than OR; without the
        // brackets, every free row of any series, owner or type would match.
        query += "bookstate" + " " + equalsCondition("unpurchased");
        query += "OR ";
        query += "bookstate" + " " + equalsCondition("free");
        query +=") AND ";
        query += "content_owner" + " " + equalsCondition("content_owner_rsitem");
        query += "AND ";
        query += "accrual_method" + " " + equalsCondition("unpurchased");
        query += "AND ";
        query += "book_type" + " " + equalsCondition(book.getBookType());

        return getBookList(query, null);
    }

    // Reads the purchased, entitlement-owned rows and keeps the publication id of each row whose
    // bookstate is not hidden, unpurchased or free. Ids are not de-duplicated, so a series with
    // three such books contributes its id three times.
    public ArrayList<String> getVisiblePurchasedTitleIdForFetch() {
        ArrayList<String> bookList = new ArrayList<>();
        String query = "SELECT * FROM books WHERE ";
        query += "content_owner" + " " + equalsCondition("content_owner_entitlement");
        query += "AND ";
        query += "purchasedcontent" + " " + equalsCondition("1");
        Cursor cursor = BookDbOperation.getInstance().getBookListCursor(query, null);
        while (cursor.moveToNext()) {
            String publicationId = cursor.getString(cursor.getColumnIndex("sonypublicationNameID"));
            String state = cursor.getString(cursor.getColumnIndex("bookstate"));
            cursor.getString(cursor.getColumnIndex("title"));
            if (!(state.equals("hidden") || (state.equals("unpurchased")
                    || (state.equals("free"))))) {
                bookList.add(publicationId);
            }
        }
        return bookList;
    }

    // Narrows in stages and returns null as soon as a stage is empty. getSeriesBooks gives the
    // purchased books of the series minus the current episode; hidden or non-displayed books are
    // dropped; only strictly later series orders remain; selectMinimumSeriesOrderBook takes the
    // lowest. With the current order 2 and visible orders 1, 3 and 5, the book with 3 is returned.
    public Book getNextBookInSeries(final Book currentBook) {
        LogAdapter.verbose("BookDbOperation", "getNextBookInSeries()");
        dumpBook(currentBook, "current book");

        Book nextBook = null;

        final ArrayList<Book> books = getSeriesBooks(currentBook);
        if (books.isEmpty()) {
            LogAdapter.verbose("BookDbOperation", "next book not available");
            return nextBook;
        }
        dumpBooks(books, "series books");

        // Remove hidden items from the list
        final ArrayList<Book> books2 = new ArrayList<Book>();
        for (final Book book : books) {
            if(!book.getBook_state().equals("hidden") && book.getDisplayStatus()) {
                books2.add(book);
            }
        }

        if (books2.isEmpty()) {
            LogAdapter.verbose("BookDbOperation", "next book (no hidden) not available");
            return nextBook;
        }
        dumpBooks(books2, "series books (not hidden)");

        final ArrayList<Book> books3 = selectLargerSeriesOrderBooks(books2, currentBook);
        dumpBooks(books3, "later books");

        // If no books to consider then return empty
        if (books3.isEmpty()) {
            return nextBook;
        }

        // Select a single book to be the next one to read
        nextBook = selectMinimumSeriesOrderBook(books3);

        LogAdapter.verbose("BookDbOperation", "next book available");
        dumpBook(nextBook, "next book");

        return nextBook;
    }

    // Uses the same stages as getNextBookInSeries but keeps strictly earlier orders and takes the
    // highest. With the current order 4 and visible orders 1, 3 and 5, the book with 3 is
    // returned.
    public Book getPrevBookInSeries(final Book currentBook) {
        LogAdapter.verbose("BookDbOperation", "getPrevBookInSeries()");
        dumpBook(currentBook, "current book");

        Book prevBook = null;

        final ArrayList<Book> books = getSeriesBooks(currentBook);
        if (books.isEmpty()) {
            LogAdapter.verbose("BookDbOperation", "previous book not available");
            return prevBook;
        }
        dumpBooks(books, "series books");

        // Remove hidden items from the list
        final ArrayList<Book> books2 = new ArrayList<Book>();
        for (final Book book : books) {
            if(!book.getBook_state().equals("hidden") && book.getDisplayStatus()) {
                books2.add(book);
            }
        }

        if (books2.isEmpty()) {
            LogAdapter.verbose("BookDbOperation", "previous book (no hidden) not available");
            return prevBook;
        }
        dumpBooks(books2, "series books (not hidden)");

        final ArrayList<Book> books3 = selectSmallerSeriesOrderBooks(books2, currentBook);
        dumpBooks(books3, "previous books");

        // If no books to consider then return empty
        if (books3.isEmpty()) {
            return prevBook;
        }

        // Select a single book to be the previous one to read
        prevBook = selectMaximumSeriesOrderBook(books3);

        LogAdapter.verbose("BookDbOperation", "next book available");
        dumpBook(prevBook, "next book");

        return prevBook;
    }

    /**
     * Get all series books except those with the specified book's episode sort key
     *
     * @param book
     * @return book list
     */
    public ArrayList<Book> getSeriesBooks(final Book book) {
        // Excluding rows with the same episode sort key removes the current book and any other row
        // for that episode, so a book is never returned as its own next or previous.
        String query = "SELECT * FROM books WHERE ";

        // Select Title
        if (TextUtils.isEmpty(book.getSonyPublicationNameId())){
            query += "sort_title" + " " + equalsCondition(book.getSortTitle()) + " COLLATE UNICODE ";
        } else {
            query += "sonypublicationNameID" + " " + equalsCondition(book.getSonyPublicationNameId());
        }

        // Exclude unpurchased, free and sample books
        query += "AND ";
        query += "bookstate" + " " + notEqualsCondition("unpurchased");
        query += "AND ";
        query += "bookstate" + " " + notEqualsCondition("free");
        query += "AND ";
        query += "content_owner" + " " + equalsCondition("content_owner_entitlement");
        query += "AND ";
        query += "accrual_method" + " " + notEqualsCondition("sample");
        query += "AND ";
        query += "book_type" + " " + equalsCondition(book.getBookType());

        // Remove same sort episode
        query += "AND ";
        query += "sony_episodeSortKey" + " " + notEqualsCondition(book.getSonyEpisodeSortKey());

        // Order Episode index
        query += "ORDER BY sony_episodeSortKey ";

        return getBookList(query, null);
    }

    // An empty id, or -1 after trimming, returns null without a query. The id is bound as a
    // parameter, so quotes in it need no escaping.
    public Book getBookByID(String bID)
    {
        if (TextUtils.isEmpty(bID))
        {
            LogAdapter.error("BookDbOperation", "getBookByID() id is null");
            return null;
        }

        if (bID.trim().equals("-1"))
        {
            LogAdapter.error("BookDbOperation", "getBookByID() id is -1");
            return null;
        }

        final String query = "SELECT * FROM books WHERE bookid=?";

        return getBook(query, bID);
    }

    // Loads and builds a whole Book just to test existence. Unlike getBookByID, there is no -1
    // shortcut, so -1 is looked up like any other id.
    public boolean isBookAvailable(String bID)
    {
        if (TextUtils.isEmpty(bID) || bID == null)
            return false;

        final String query = "SELECT * FROM books WHERE bookid=?";

        return getBook(query, bID) != null;
    }

    // The query must hold exactly one ? for param. An empty param returns null before taking the
    // lock, and when several rows match, only the first becomes a Book. A query error is logged
    // and sent to Crashlytics, and null is returned, the same as for no match.
    public Book getBook(final String query, final String param) {
        if (TextUtils.isEmpty(param))
            return null;
        Cursor c = null;
        Book book = null;

        synchronized (dbLock) {
            if (!sanityCheckDBhelper())
                return book;

            try {
                c = database.rawQuery(query, new String[] { param });
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    book = new Book(c);
                }
            }
            catch (Exception e) {
                LogAdapter.error("BookDbOperation", "getBook: Exception: " + query, e);
                FirebaseCrashlytics.getInstance().setCustomKey("error", "BookDbOperation::getBook exception");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            finally {
                BookDbOperation.closeCursor(c);
            }
        }

        return book;
    }

    public boolean update(final Book book, final boolean dbListenerUpdate) {
        return updateBookInternal(book, dbListenerUpdate, true  /* externalUpdate */);
    }

    /**
     * This function will perform the update in background thread, use this function when application is not depended on the
     * result of update.
     */
    public void updateAsync(final Book book, final boolean dbListenerUpdate) {

           (new Thread(new Runnable()
 {

   @Override
   public void run()
          {
             try
                {
                  // Each call starts its own thread, so two quick updates of one book may reach
                  // the database in either order. The result is dropped, and exceptions are only
                  // logged.
                  updateBookInternal(book, dbListenerUpdate, true  /* externalUpdate */);
                }
            catch(Exception e)
                {
                  logError("update exception: " + e.toString(), e);
                }
            }
      })).start();

    }

    /**
     * Updates the book row, optionally notifying the listener and scheduling the external database update.
     */
    public final boolean updateBookInternal(Book book, boolean dbListenerUpdate, boolean externalUpdate)
    {
        // Serialises every Book field into the row and updates by _id; success means exactly one
        // row changed. On success the opcode becomes 3, and DbListener is called when asked or
        // when the key is in forceUpdateBookIds. When externalUpdate is true, an ExternalDBTask of
        // kind 2 is queued with the book's absolute path. All of this, the listener call included,
        // runs while dbLock is held.
        LogAdapter.verbose("BookDbOperation", "update()" + "\n" + " book : " + book + "\n" + " dbListerUpdate : " + dbListenerUpdate + "\n"
                + " externalDbUpdate : " + externalUpdate);

        boolean success = false;
        synchronized(dbLock)
        {
            if (!sanityCheckDBhelper())
                return success;

            try
            {
                ContentValues updatedRow = new ContentValues();
                book.serializeValues(updatedRow);

                // addBook requires unsaved books to carry -1, so refusing keys below 1 keeps an
                // unsaved book from matching any row; the serialised values are discarded.
                if (book.getPrimaryKey() < 1)
                {
                    LogAdapter.warn("BookDbOperation",
                            "ERROR: Book(ID=" + book.getPrimaryKey() + "), Title = " + book.getTitle() + " not allowed to update since primary key < 1");
                    return success;
                }

                String[] where = { "" + book.getPrimaryKey() };
                long num = database.update("books", updatedRow, "_id=?", where);
                // Zero rows means no row has that key. The warning logs the book and success stays
                // false, so no listener call or external task follows.
                if (num == 1)
                    success = true;
                else
                    LogAdapter.warn("BookDbOperation", "Book update error (Rows affected=" + num + ") : " + book.getLogString());
            }
            catch (Exception e)
            {
                logError("SQLException: " + e.toString(), e);
                FirebaseCrashlytics.getInstance().setCustomKey("error", "BookDbOperation::update exception");
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (success)
            {
                book.setOpcode(3);
                if (dbListenerUpdate)
                {
                    // Report update
                    DbListener.getInstance().callUpdateListener(book, 1);
                }
                else if (forceUpdateBookIds != null && forceUpdateBookIds.contains(book.getPrimaryKey()))
                {
                    // Report update if caller asked for immediate update
                    DbListener.getInstance().callUpdateListener(book, 1);
                }

                if (externalUpdate)
                {
                    ExternalDBTask task = new ExternalDBTask(2);
                    task.setDbloc(book.getAbsolutePath(ClientConfigMgr.getAppContext()));

                    task.setDbType(0);
                    task.setObj(book);
                    ExternalDBTaskScheduler.getInstance().addTask(task);
                }
            }
            return success;
        }
     }

    public boolean delete(final Book book, final boolean dbListenerUpdate) {
        return deleteBookInternal(book, dbListenerUpdate, true  /* extDBUpOnDelete */);
    }

    // success is set once the delete call returns, whatever number of rows it removed, so deleting
    // a book with no row still notifies and queues an ExternalDBTask of kind 1. A null book passes
    // the title guard, then throws inside the try; the exception is logged and the method returns
    // false.
    public final boolean deleteBookInternal(Book book, boolean dbListenerUpdate, boolean extDBUpOnDelete)
    {
        LogAdapter.verbose("BookDbOperation", "delete()" + "\n" + " dbListerUpdate: " + dbListenerUpdate
                + "\n" + " extDboperation: " + extDBUpOnDelete);
        if (null != book)
        {
            LogAdapter.verbose("BookDbOperation", "book.title:" + book.getTitle());
        }

        boolean success = false;
        synchronized(dbLock)
        {
            if (!sanityCheckDBhelper())
                return success;

            try
            {
                String[] where = { Integer.toString(book.getPrimaryKey()) };
                database.delete("books", "_id=?", where);
                success = true;
            }
            catch (Exception e)
            {
                logError("SQLException: " + e.toString(), e);
                FirebaseCrashlytics.getInstance().setCustomKey("error", "BookDbOperation::delete exception");
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (success)
            {
                if (dbListenerUpdate)
                {
                    book.setOpcode(2);
                    DbListener.getInstance().callUpdateListener(book, 1);
                }

                if(extDBUpOnDelete)
                {
                    ExternalDBTask task = new ExternalDBTask(1);
                    task.setDbloc(book.getAbsolutePath(ClientConfigMgr.getAppContext()));
                    task.setDbType(0);
                    task.setObj(book);
                    ExternalDBTaskScheduler.getInstance().addTask(task);
                }
            }
            return success;
        }
    }

    // Takes the key as text and applies the same empty and -1 guards as getBookByID before binding
    // it to _id.
    public Book getBookByPrimaryKey(String index)
    {
        if(TextUtils.isEmpty(index))
            return null;

        if(index.trim().equals("-1")){
            return null;
        }

        return getBook("SELECT * FROM books WHERE _id=?", index);
    }

    // LIKE with ? || '%' is a prefix match, so ABC finds ABC123. SQLite's LIKE ignores ASCII case
    // by default, and a % or _ inside the argument acts as a wildcard. getBook returns only the
    // first matching row.
    public Book getBookByAid(String args)
    {
        if (TextUtils.isEmpty(args))
        {
            LogAdapter.error("BookDbOperation", "getBookByAid() id is null");
            return null;
        }

        if (args.trim().equals("-1"))
        {
            LogAdapter.error("BookDbOperation", "");
            return null;
        }

        // Matches every book whose id starts with the given id
        final String query = "SELECT * FROM books WHERE bookid LIKE ? || '%'";

        return getBook(query, args);
    }

    public Book getBookByAbsolutePath(String absPath) {
        if (TextUtils.isEmpty(absPath))
            return null;
        final String rPath = ContentFileManager.toRelativePath(absPath);
        // If relative path is same as absolute path, the content is from old
        // version
        if (absPath.equals(rPath))
            return null;
        // Now we have relative path
        final int sId = StorageUtil.getStorageId(ClientConfigMgr.getAppContext(), absPath);
        // The storage id is taken from the absolute path, and getBookByRelativePath requires both
        // it and the relative path to match. The same relative path on two storage volumes
        // therefore finds different rows.
        return getBookByRelativePath(rPath, sId);
    }

    public Book getBookByRelativePath(final String relativePath, final int scardId) {
        if (TextUtils.isEmpty(relativePath))
            return null;

        // The int storage id is concatenated directly, while the path is bound. lower() on both
        // sides makes the path match ignore case for ASCII letters, the only letters SQLite's
        // built-in lower() folds.
        final String query = "SELECT * FROM books WHERE lower(extstorage)=lower(?) AND storage_id = " + scardId;

        return getBook(query, relativePath);
    }

    // Uses the same case-insensitive path and storage id match as getBookByRelativePath, but on
    // the duplicates table, and returns every matching row instead of the first.
    public ArrayList<DuplicateBook> getDuplicateBooksByPath(String darBookPath)
    {
        int scardId = StorageUtil.getStorageId(ClientConfigMgr.getAppContext(), darBookPath);
        String relativePath = ContentFileManager.toRelativePath(darBookPath);
        if (TextUtils.isEmpty(darBookPath))
            return null;

        Cursor c = null;
        final String query = "SELECT * FROM duplicates WHERE lower(path)=lower(?) AND storage_id = " + scardId;
        try
        {
            c = getBookListCursor(query, new String[] { relativePath });
            ArrayList<DuplicateBook> ids = DuplicateBook.getListFromCursor(c);
            return ids;
        }
        finally
        {
            BookDbOperation.closeCursor(c);
        }
    }

    /**
     * Retrieves all books that have been marked as favorite
     */
    public ArrayList<Book> getAllFavoritesBooks()
    {
        final String query = "SELECT * FROM books WHERE (favourite='1')";

        return getBookList(query, null);
    }

    /**
     * Returns the number of purchased books, optionally filtered by an additional condition.
     *
     * @return the number of purchased items.
     */
    public int getPurchasedContentsCount(final String additionalOption)
    {
        // Counts by fetching the matching rows and reading cursor.getCount, not with COUNT.
        // additionalOption is appended after AND unchanged, and a null cursor gives 0.
        LogAdapter.verbose("BookDbOperation", "getPurchasedContentsCount");
        String query = "SELECT * FROM books WHERE purchasedcontent = '1'";
        if (additionalOption != null && !additionalOption.isEmpty())
            query += "AND " + additionalOption;

        final Cursor cursor = getBookListCursor(query, null);
        try
        {
            if (cursor != null)
            {
                return cursor.getCount();
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return 0;
    }

    // COUNT always yields one row, so -1 marks an error, such as database being null after
    // closeBookDB, which throws inside the try. 0 means no purchased row lacks a publisher.
    public int getStalePublisherRecordCount()
    {
        LogAdapter.verbose("BookDbOperation", "getStalePublisherRecordCount()");

        final String query = " SELECT count(_id) AS STALE_PUBLISHER_COUNT FROM books WHERE publisher = '' AND purchasedcontent = '1' ";

        Cursor c = null;
        try
        {
            c = database.rawQuery(query, null);
            if (c != null && c.moveToFirst())
            {
                final int nullCount = c.getInt(c.getColumnIndex("STALE_PUBLISHER_COUNT"));
                return nullCount;
            }
            else
            {
                return -1;
            }
        }
        catch (Exception ex)
        {
            LogAdapter.error("BookDbOperation", "getStalePublisherRecordCount()", ex);
            return -1;
        }
        finally
        {
            BookDbOperation.closeCursor(c);
        }
    }

    // The owner value is bound as a parameter. An error is logged and 0 is returned, the same
    // value as for no unlinked rows, whereas the stale-record counters return -1 on error.
    public int countOutdated() {
        int count = 0;
        final String query = "SELECT COUNT(_id) FROM books WHERE content_owner = ?";
        final String[] params = {"content_owner_unlinked"};

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, params);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            LogAdapter.error("BookDbOperation", "countOutdated: Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    // Deletes each unlinked row through Book.delete(false) and sends one DbListener notice for the
    // whole batch. The count returned is the number of books attempted, not confirmed deletions.
    // With no unlinked books, it returns 0 without a notice.
    public int deleteOutdated() {
        ArrayList<Book> outdatedBooks = getUnlinkedContents();
        if (outdatedBooks.isEmpty()) {
            return 0;
        }

        for (Book book : outdatedBooks) {
            book.delete(false);
        }
        fireDbListener();

        return outdatedBooks.size();
    }

    // Uses the same scheme as getStalePublisherRecordCount, counting purchased rows with an empty
    // genre.
    public int getStaleGenreRecordCount()
    {
        LogAdapter.verbose("BookDbOperation", "getStaleGenreRecordCount()");

        final String query = " SELECT count(_id) AS GENRE_REFRESH_COUNT FROM books WHERE genre = '' AND purchasedcontent = '1' ";

        Cursor c = null;
        try
        {
            c = database.rawQuery(query, null);
            if (c != null && c.moveToFirst())
            {
                final int nullCount = c.getInt(c.getColumnIndex("GENRE_REFRESH_COUNT"));
                return nullCount;
            }
            else
            {
                return -1;
            }
        }
        catch (Exception ex)
        {
            LogAdapter.error("BookDbOperation", "getStaleGenreRecordCount()", ex);
            return -1;
        }
        finally
        {
            BookDbOperation.closeCursor(c);
        }
    }

    /**
     * Adds a duplicate book to the DB.
     *
     * @param dp
     * @return true book was added. false book was not added (maybe already existing?).
     */
    public boolean addDuplicateBook(final DuplicateBook dp)
    {
        // insertOrThrow turns a constraint violation into an exception, which lands in the catch
        // and makes the method return false. The error is logged only in dev mode.
        String message = "addDuplicateBook(): dp: " + dp.getSonyid();

        synchronized (dbLock)
        {
            logDebug(message);

            boolean success = false;
            if (!sanityCheckDBhelper())
                return success;

            try
            {
                ContentValues updatedRow = new ContentValues();
                dp.serializeValues(updatedRow);
                database.insertOrThrow("duplicates", null, updatedRow);
                success = true;
            }
            catch (Exception e)
            {
                logError("SQLException: " + message + " \n" + e.toString(), e);
            }

            if (success)
            {
                if (LogAdapter.devMode)
                {
                    LogAdapter.verbose("BookDbOperation", "addDuplicateBook: issuccess: " + success + " " + dp.getSonyid());
                }
            }
            return success;
        }
    }

    /**
     * Updates the duplicate book stored under the given path.
     *
     * @param dp
     */
    public final void updateDuplicateBook2(final DuplicateBook dp, final String path)
    {
        // path selects the row by exact text, case included, unlike the lower() match in
        // getDuplicateBooksByPath. success becomes true once update returns, even when no row
        // matched.
        String message = "updateDuplicateBook(): dp: " + dp.getSonyid();
        boolean success = false;

        synchronized (dbLock)
        {
            logDebug(message);

            if (!sanityCheckDBhelper())
                return;

            try
            {
                ContentValues updatedRow = new ContentValues();
                dp.serializeValues(updatedRow);
                database.update("duplicates", updatedRow, "path=?", new String[] { path });
                success = true;
            }
            catch (Exception e)
            {
                logError("SQLException: " + message + " \n" + e.toString(), e);
            }

            if (success)
            {
                if (LogAdapter.devMode)
                {
                    LogAdapter.verbose("BookDbOperation", "updateDuplicateBook: issuccess: " + success + " " + dp.getSonyid());
                }
            }
        }
    }

    /**
     * Removes a duplicate book from the DB.
     *
     * @param dp
     *            the DuplicateBook to remove.
     * @return true if a row was removed.
     */
    public boolean removeDuplicateBook(final DuplicateBook dp)
    {
        // Deletes only rows matching both the id and the exact path of dp, and returns true only
        // when at least one row was removed.
        boolean success = false;
        String message = "removeDuplicateBook(): dp: " + dp.getSonyid();

        synchronized (dbLock)
        {
            logDebug(message);
            if (!sanityCheckDBhelper())
                return success;

            try
            {
                int rowsAffected = database.delete("duplicates", "sonyid=?AND path=?", new String[] { dp.getSonyid(), dp.getPath() });
                if (rowsAffected > 0)
                    success = true;
            }
            catch (Exception e)
            {
                logError("SQLException: " + message + " \n" + e.toString(), e);
            }

            if (success)
            {
                if (LogAdapter.devMode)
                {
                    LogAdapter.verbose("BookDbOperation", "removeDuplicateBook: issuccess: " + success + " " + dp.getSonyid());
                }
            }
            return success;
        }
    }

    /**
     * Finds the duplicate books in the DuplicateBookDB for a given SKUID.
     *
     * @param sonyId
     *            the sonyId/skuid to find duplicates for
     * @return an ArrayList of the duplicates (or an empty list if there are none)
     */
    public ArrayList<DuplicateBook> getDuplicateBooksBySonyid(final String sonyId)
    {
        // An empty id returns an empty list without a query. Otherwise every duplicates row with
        // that id is returned, and the cursor is closed before returning.
        LogAdapter.debug("BookDbOperation", "getDuplicateBooksBySonyid()" + "\n" + " sonyid : " + sonyId);
        Cursor c = null;
        ArrayList<DuplicateBook> bps = new ArrayList<DuplicateBook>();

        if (TextUtils.isEmpty(sonyId))
        {
            LogAdapter.info("BookDbOperation", "sonyid is empty. not entitlement");
            return bps;
        }

        try
        {
            String query = "SELECT * FROM duplicates WHERE sonyid=?";
            c = getBookListCursor(query, new String[] { sonyId });
            bps = DuplicateBook.getListFromCursor(c);
        }
        finally
        {
            BookDbOperation.closeCursor(c);
        }

        return bps;
    }

    // A null where clause makes delete remove every row of the duplicates table.
    public void resetDupesDBTable() {
        LogAdapter.verbose("BookDbOperation", "resetDupesDBTable()");

        synchronized(dbLock){
            if (!sanityCheckDBhelper())
                return;

            try
            {
                database.delete("duplicates", null, null);
            }
            catch (Exception e)
            {
                LogAdapter.error("BookDbOperation", " resetDupesDBTable Exception " + e.toString());
            }
        }
    }

    /**
     * -- bookDB integrity check --
     */
    public void performSanityCheck()
    {
        // Runs two passes. Before every entry, each pass checks whether SdScanManager has a scan
        // task with cancelRequested set and returns at once if so. First, duplicates whose file no
        // longer exists at their mount path go to FileRemover and their rows are removed. Second,
        // each book with a storage path is checked: a missing file is replaced by the first
        // duplicate with the same book id, else the book is deleted. A file that exists but cannot
        // be opened is deleted with all its records.
        ArrayList<DuplicateBook> bps;
        ArrayList<Book> nonentitlements;

        LogAdapter.debug("BookDbOperation", "performSanityCheck(): scan getting dps");
        final Context c = ClientConfigMgr.getAppContext();
        bps = getAllDuplicateTableBooks();
        for (DuplicateBook duplBook : bps)
        {
            SdScanManager ssm = SdScanManager.getInstance();
            boolean cancel = false;
            if (ssm.scanTask != null)
            {
                cancel = ssm.cancelRequested;
            }
            if (cancel)
            {
                LogAdapter.debug("BookDbOperation", "scan cancelled, quitting");
                return;
            }
            if (!new File(duplBook.getMountPath(c)).exists())
            {
                // delete book
                FileRemover.removeFile(ClientConfigMgr.getAppContext(), duplBook.getMountPath(c));
                LogAdapter.verbose("BookDbOperation", "Duplicate Book doesn't exist anymore OR can Open failed, removing." + duplBook.getPath());
                removeDuplicateBook(duplBook);
            }
        }

        LogAdapter.debug("BookDbOperation", "scan getting nonentitlements");
        BookDbOperation bdb = BookDbOperation.getInstance();
        nonentitlements = bdb.getBookList("SELECT * FROM books WHERE extstorage!=''", null);
        for (Book nBook : nonentitlements)
        {
            SdScanManager ssm = SdScanManager.getInstance();
            boolean cancel = false;

            if (ssm.scanTask != null)
            {
                cancel = ssm.cancelRequested;
            }
            if (cancel)
            {
                LogAdapter.debug("BookDbOperation", "scan cancelled, quitting");
                return;
            }
            if (!new File(nBook.getAbsolutePath(c)).exists())
            {
                bps = getDuplicateBooksBySonyid(nBook.getBookid());
                if (bps.size() > 0)
                {
                    // Suppose book B's file is gone and a duplicate of B sits at P. B is repointed
                    // to P's mount path and saved with update, which sends no notice but queues an
                    // external task. That duplicate row is then removed, so P is not listed twice.
                    DuplicateBook bp = bps.get(0);

                    // update book path
                    BookUtils.updateStoragePath(nBook, bp.getMountPath(c));
                    update(nBook, false);
                    // delete dupe
                    removeDuplicateBook(bp);
                }
                else
                {
                    nBook.delete(true);
                }
            }
            else if (!BookUtils.canOpenBook(c, nBook.getAbsolutePath(c)))
            {
                // The book exists but cannot be opened, so it is deleted.
                LogAdapter.verbose("BookDbOperation", "Book exists but cannot open, deleting book: " + nBook.getAbsolutePath(c));
                ContentFileManager.deleteBookFiles(nBook);
                
                AnnotationDbOperation.getInstance().deleteAnnotation(nBook);
                ThumbnailDbOperation.getInstance().removeThumbnail(nBook);
                CollectionDbOperation.getInstance().removeBookFromAllCollections(nBook, false);
                // The files and related records were removed just above, so the row goes without a
                // DbListener notice or an ExternalDBTask.
                deleteBookInternal(nBook, false, false);
            }
        }

    }

    /**
     * Start a transaction on the books database until end transaction is called. Auto rollback if the set successful is not called at time of
     * end transaction.
     */
    public void startTransaction()
    {
        // Pairs with setTransactionSuccessfull and endTransaction on the same thread.
        // addEntitlements begins its own transaction, which nests inside one opened here. In
        // SQLiteDatabase, an inner transaction ended without success rolls back the whole outer
        // one.
        database.beginTransaction();
    }

    /**
     * Ends the current transaction if one is active.
     */
    public void endTransaction()
    {
        // Checking inTransaction first makes an extra call harmless; SQLiteDatabase.endTransaction
        // with no open transaction throws IllegalStateException.
        if (database.inTransaction())
        {
            database.endTransaction();
        }
    }

    /**
     * Set the full transaction flag to success.
     */
    public void setTransactionSuccessfull()
    {
        database.setTransactionSuccessful();
    }

    /**
     * This method should only be called at time of db creation
     */
    public void setSuccessfulInit()
    {
        // Sets the helper's creation flag and, when a static callback is registered on
        // BookDatabaseHelper, reports true to it.
        dbHelper.m_isBookDBCreationDone = true;
        BookDatabaseHelper.IBookDBCreationDoneCB callback = BookDatabaseHelper.m_iDBCreationDoneCB;
        if (callback != null) {
            callback.isBookDBCreationDone(true);
        }
    }

    /**
     * Runs any SQL statement, where cursor is expected NOT to be returned.
     *
     * @param query
     */
    public void runExecSql(String query) throws Exception
    {
        // For statements that return no rows. With no helper it returns silently; SQL errors, disk
        // I/O errors included, are logged and rethrown to the caller.
        LogAdapter.verbose("BookDbOperation", "runExecSql()");

        String message = "runExecSql: " + query;
        synchronized(dbLock)
        {
            logDebug(message);
            if (!sanityCheckDBhelper())
                return;

            try
            {
                database.execSQL(query);
            }
            catch (SQLiteDiskIOException e){
                logError("SQLException: " + message + " \n" + e.toString(), e);
                throw e;
            }
            catch (Exception e)
            {
                logError("SQLException: " + message + " \n" + e.toString(), e);
                throw e;
            }
        }
    }

    /**
     * Runs a query on the books table and returns the cursor, or null on failure.
     */
    public Cursor queryBooks(final String[] query, final String selection, final String[] where, final String args, final String having, final String order)
    {
        // The arguments go to SQLiteDatabase.query in its own order: columns, selection, selection
        // arguments, group by, having, order by. So where carries the ? values and args the GROUP
        // BY clause. The caller owns the cursor and must close it; null comes back when the helper
        // is missing or the query fails.
        LogAdapter.verbose("BookDbOperation", "queryBooks()");
        synchronized(dbLock)
        {
            logDebug("queryBooks() ");
            Cursor c = null;
            if (!sanityCheckDBhelper())
                return c;

            try
            {
                c = database.query("books", query, selection, where, args, having, order);
            }
            catch (Exception e)
            {
                logError("SQLException: queryBooks()  \n" + e.toString(), e);
            }
            return c;
        }
    }

    /**
     * Execute update query on books table and return the number of affected rows.
     */
    public int updateBook(ContentValues values, String whereClause, String[] whereArgs)
    {
        // Returns the number of rows changed. Failure or a missing helper gives 0, the same as
        // when nothing matched. No DbListener notice or ExternalDBTask is produced.
        LogAdapter.verbose("BookDbOperation", "dbPID: updateBook() " + android.os.Process.myPid());
        synchronized (dbLock)
        {
            logDebug("updateBook() ");
            int rowsAffected = 0;
            if (!sanityCheckDBhelper())
                return rowsAffected;

            try
            {
                rowsAffected = database.update("books", values, whereClause, whereArgs);
            }
            catch (Exception e)
            {
                logError("SQLException: updateBook()  \n" + e.toString(), e);
                FirebaseCrashlytics.getInstance().setCustomKey("error", "BookDbOperation::updateBook exception");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return rowsAffected;
        }
    }

    /**
     * Sets books still marked as downloading back to the download state unless their key is in the given list.
     */
    public void updateBooksInProgrssState(ArrayList<String> bookKeys) {
        // Rows still in downloadingprogress whose primary key, as decimal text, is not in bookKeys
        // are set back to download. They are saved with update, which queues an ExternalDBTask but
        // sends no notice. If bookKeys holds 12, book 12 keeps its state and book 15 is reset; a
        // null list resets them all.
        if(LogAdapter.devMode) {
            LogAdapter.verbose("BookDbOperation", "updateBooksInProgrssState started bookKeys: "+bookKeys);
        }

        try {
            Book book2 = null;
            String query = "SELECT * FROM books WHERE bookstate == 'downloadingprogress'";
            ArrayList<Book> currentBookList = getBookList(query, null);
            for (int indx = 0; indx < currentBookList.size(); indx++) {
                book2 = currentBookList.get(indx);
                if (!listContainsKey(bookKeys, book2.getPrimaryKey() + "")) {
                    book2.setBook_state("download");
                    update(book2, false);
                }
            }
        } catch (Exception e) {
            LogAdapter.error("BookDbOperation", "updateBooksInProgrssState(ArrayList<String>", e);
        }
        if(LogAdapter.devMode) {
            LogAdapter.verbose("BookDbOperation", "updateBooksInProgrssState completed ");
        }
    }

    /**
     * Checks whether the list contains the given key.
     */
    public static boolean listContainsKey(ArrayList<String> stringList, String key) {
        // Scans linearly with equals. A null list or an empty key gives false.
        if (LogAdapter.devMode)
            LogAdapter.verbose("BookDbOperation", "containsKey "+" bookKeys: "+stringList+"\t"+"key: "+key);
        if (stringList != null) {
            if (!TextUtils.isEmpty(key)) {
                for (int indx = 0; indx < stringList.size(); indx++) {
                    if (key.equals(stringList.get(indx))) {
                        LogAdapter.verbose("BookDbOperation", "containsKey "+"key found in progress list: " +key);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Tests only dbHelper. A missing helper leaves a Crashlytics log entry and a warning, and
    // callers treat false as a signal to do nothing and return their empty result.
    public final boolean sanityCheckDBhelper() {
        if (dbHelper == null) {
        	
            try {
                FirebaseCrashlytics.getInstance().log("BookDbOperation" + "bHelper is null, DBOperation failed, doing nothing.");
        	}
        	catch(Exception e) {
        		LogAdapter.error("BookDbOperation", "sanityCheckDBhelper", e);
        		
        	}
            
        	LogAdapter.warn("BookDbOperation", "bHelper is null, DBOperation failed, doing nothing.");
            return false;
        }

        return true;
    }

    // These checks run in order, and each can return false: a null book; a stored row at the same
    // absolute path (promoted from download to new, with a DbListener notice, when the new book is
    // new); an unpurchased book matching a row still downloading; a primary key other than -1.
    // Only after them are sort keys computed, the row inserted and the new row id stored as the
    // primary key. addBook itself sends no DbListener notice.
    public boolean addBook(final Book book)
    {
        LogAdapter.verbose("BookDbOperation", "addBook()");
        boolean success = false;

        if (null == book)
        {
            LogAdapter.error("BookDbOperation", "book is null");
            return success;
        }

        LogAdapter.verbose("BookDbOperation",
                " book.title                         : " + book.getTitle() + "\n" + " book.isPurchased                   : " + book.isIs_purchased()
                        + "\n" + " book.isContentOwner_NotEntitlement : " + book.isContentOwner_NotEntitlement() + "\n"
                        + " book.contenOwner                   : " + book.getContent_owner());

        synchronized (dbLock)
        {
            if (!sanityCheckDBhelper())
                return success;

            try
            {

                /**
                 * If a book with the same storage path exists, nothing is added. If the stored book is in the download state
                 * and the new book is new, the stored book becomes new.
                 */
                if(!TextUtils.isEmpty(book.getStorage_path())){
                    // getBookByAbsolutePath returns null for a path that toRelativePath leaves
                    // unchanged, so this same-path check applies only to paths it converts.
                    Book editbook=getBookByAbsolutePath(book.getAbsolutePath(ClientConfigMgr.getAppContext()));
                    if(editbook!=null){
                        if(editbook.getBook_state().equals("download") && book.getBook_state().equals("new")){
                            editbook.setBook_state("new");
                            update(editbook, true);
                        }
                        return success;
                    }
                }
                /*
                 * Skip books that are already in the downloading list
                 * */
                if(!book.isIs_purchased()){
                    if(checkBookToBeAdded2(book)){
                        return success;
                    }
                }

                // Sort keys are set before serialising, so the sort title and sort author go into
                // the inserted row.
                updateBookSorter(book);

                /*
                 * New books must have primary key -1; the database assigns the real key.
                 */
                if (book.getPrimaryKey() != -1)
                {
                    LogAdapter.error("BookDbOperation", "ERROR: New book id != -1: " + book.getLogString());
                    return success;
                }

                ContentValues newRow = new ContentValues();
                book.serializeValues(newRow);

                long rowId = database.insertOrThrow("books", null, newRow);
                LogAdapter.debug("BookDbOperation", "Book Inserted: " + book.getLogString());
                book.setPrimaryKey((int) rowId);
                success = true;
            }
            catch (Exception e)
            {
                logError("SQLException: " + e.toString(), e);
                FirebaseCrashlytics.getInstance().setCustomKey("error", "BookDbOperation::addBook exception");
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (success)
            {
                book.setOpcode(1);
                // Only books with a storage path get an ExternalDBTask, of kind 0, carrying their
                // absolute path.
                if(!TextUtils.isEmpty(book.getStorage_path())){
                    ExternalDBTask task = new ExternalDBTask(0);
                    task.setDbloc(book.getAbsolutePath(ClientConfigMgr.getAppContext()));
                    task.setDbType(0);
                    task.setObj(book);
                    ExternalDBTaskScheduler.getInstance().addTask(task);
                }
            }
            LogAdapter.verbose("BookDbOperation", "issuccess: "+success+"\n"+"author: "+book.getAuthor()+""+book.getBookid());
            return success;

        }
    }

    // Creates the set lazily. clearForceUpdateOnBooks drops it again, and removeForceUpdateForBook
    // reports whether the key was present.
    public void addForceUpdateForBook(int bookPrimarykey) {
        if (forceUpdateBookIds == null) {
            forceUpdateBookIds = new HashSet<>();
        }
        forceUpdateBookIds.add(bookPrimarykey);
    }

    public boolean removeForceUpdateForBook(int bookPrimaryKey) {
        if (forceUpdateBookIds != null) {
            return forceUpdateBookIds.remove(bookPrimaryKey);
        }
        return false;
    }

    public void clearForceUpdateOnBooks() {
        if (forceUpdateBookIds != null) {
            forceUpdateBookIds.clear();
            forceUpdateBookIds = null;
        }
    }

    // Returns true when any downloadingprogress row has the same book id, entitlement id, content
    // URL, title and author as book, all compared exactly. A null field on a stored row throws
    // inside the per-row try; the exception is logged, the row counts as no match, and the scan
    // continues.
    public final boolean checkBookToBeAdded2(final Book book) {
        LogAdapter.verbose("BookDbOperation", "checkBookToBeAdded()");
        LogAdapter.verbose("BookDbOperation", "book.author:" + book.getAuthor() + "\n" + "book.id:" + book.getBookid() + "\n" + "book.title:" + book.getTitle());
        boolean isFound = false;
        String query = "SELECT * FROM books WHERE bookstate == 'downloadingprogress' ";
        ArrayList<Book> books = getBookList(query, null);
        for (int index = 0; index < books.size(); index++) {
            try {
                Book indexbook = books.get(index);
                if (indexbook != null) {
                    if (indexbook.getBookid().equals(book.getBookid()) && indexbook.getEntitlement_book_id().equals(book.getEntitlement_book_id()) &&
                            indexbook.getContent_url().equals(book.getContent_url()) && indexbook.getTitle().equals(book.getTitle()) && indexbook.getAuthor().equals(book.getAuthor())) {
                        isFound = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogUtil.appendAndLogError(e, new StringBuilder("Exception: "), "BookDbOperation", e);
            }
        }
        BooleanLogger.logBoolean("isFound: ", "BookDbOperation", isFound);
        return isFound;
    }

    // Updates any table under dbLock with no helper check. Unlike updateBook, it lets exceptions
    // reach the caller.
    public int plainupdate(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        synchronized(dbLock){
            return database.update(table, values, whereClause, whereArgs);
        }
    }

    // Wraps all work in one transaction. Updates come first: sort keys are recomputed, the row is
    // saved without notice but with an ExternalDBTask, and series books are cleaned up on success.
    // Then each new entry first replaces any row whose bookid equals the first 20 characters of
    // its id, and addBook inserts it. The transaction commits only if some update or insert
    // succeeded; otherwise endTransaction rolls everything back. Two updates succeeding, one
    // failing and no new entries give 2, 1, 0, 0, a commit and one DbListener notice.
    public AddEntitlementsResult addEntitlements(final ArrayList<EntitlementEntry> updateList, final ArrayList<EntitlementEntry> newList, final boolean deleteThumbNail){
    	LogAdapter.verbose("BookDbOperation", "addEntitlements()");
    	
        // Two empty lists return zero counts without opening a transaction or notifying.
        if((updateList.isEmpty()) && (newList.isEmpty()))
            return new AddEntitlementsResult(0, 0, 0, 0);

        int updateFailedCount = 0;
        int updateSuccessCount = 0;
        int insertFailedCount = 0;
        int insertSuccessCount = 0;

        synchronized (dbLock) {
            boolean changed = false;
            long startTime = SystemClock.uptimeMillis();
            try {
                database.beginTransaction();

                for (EntitlementEntry update : updateList){
                	try {
                		Book book = update.getBook();
                		updateBookSorter(book);

                		boolean success = update(update.getBook(), false);
                		update.setSuccess(success);
                		if (success) {
                			updateSuccessCount++;
                			BookUtils.cleanupSeriesBooks(book);
                		}
                		else{
                			updateFailedCount++;
                		}
                	}
                	catch (Exception ex) {
                		if (LogAdapter.devMode)
                			LogAdapter.error("BookDbOperation", "addEntitlements: update: Exception: ", ex);
                		updateFailedCount++;
                	}
                }

                for (EntitlementEntry add : newList){
                	try {
                		// Remove an existing book with the same id before inserting
                		Book book = getBookByID(add.getBook().getBookid().substring(0, 20));
                		if (null != book)
                			delete(book, false);

                		boolean success = addBook(add.getBook());
                		add.setSuccess(success);
                		if (success){
                			insertSuccessCount++;
                		}
                		else{
                			insertFailedCount++;
                		}
                	}
                	catch (Exception ex) {
                		if (LogAdapter.devMode)
                			LogAdapter.error("BookDbOperation", "addEntitlements: addBook: Exception: ", ex);
                		insertFailedCount++;
                	}
                }

                if (updateSuccessCount > 0 || insertSuccessCount > 0)
                    changed = true;

                if (changed)
                {
                    database.setTransactionSuccessful();
                }
            } finally {
                database.endTransaction();
                
                LogAdapter.verbose("BookDbOperation", "addEntitlements: saved "+updateSuccessCount+" updates and "+insertSuccessCount+" inserts, failed "+updateFailedCount+" updates and "+insertFailedCount+" inserts [" + TimeUtil.formatMilliseconds(SystemClock.uptimeMillis()-startTime) + "]");

                // Runs after the transaction ends. Once any update succeeded, it removes the
                // thumbnail of every update entry, including entries whose own update failed.
                if (updateSuccessCount > 0 && deleteThumbNail)
                {
                    for (EntitlementEntry update : updateList){
                        ThumbnailDbOperation.getInstance().removeThumbnail(update.getBook());
                    }                    
                }

                if (changed)
                {
                    // Indicate we've changed the DB
                    fireDbListener();
                }
            }
        }

        return new AddEntitlementsResult(updateSuccessCount, updateFailedCount, insertSuccessCount, insertFailedCount);
    }
    
    // Returns the raw cursor, which the caller must close, or null when the helper is missing or
    // rawQuery throws. dbLock covers only the rawQuery call; rows are read after the lock is
    // released.
    public Cursor getBookListCursor(String selectQuery, String[] params)
    {
        synchronized(dbLock)
        {
            Cursor c = null;
            if (!sanityCheckDBhelper())
                return null;

            try
            {
                c = database.rawQuery(selectQuery, params);
            }
            catch (Exception e)
            {
                logError("SQLException: " + e, e);
            }
            return c;
        }
    }

    // Never returns null: a missing helper or a failed query gives an empty list. Each row becomes
    // one Book, and the cursor is closed even if a Book constructor throws.
    public ArrayList<Book> getBookList(String selectQuery, String[] params)
    {
        ArrayList<Book> books = new ArrayList<Book>();
        Cursor c = getBookListCursor(selectQuery, params);
        if (c == null)
            return books;

        try
        {
            if (c.moveToFirst())
            {
                do
                {
                    books.add(new Book(c));
                }
                while (c.moveToNext());
            }

        }
        finally
        {
            c.close();
        }

        return books;
    }

    /**
     * The summary view's book lists: 1 the reading history (books on the device that have been
     * read, the last read first), 2 the recently added books on the device, newest first. Hidden
     * books are left out.
     */
    public Cursor getSummaryViewRecentBooks(final int type)
    {
        // The bound values fill the placeholders in order: extstorage must not be empty, so the
        // book is on the device; bookstate must not be hidden; displaystatus must be 1. Type 1
        // adds a fourth value, so modified must not be 0. Any type other than 1 gives the recently
        // added list.
        String query = "SELECT * FROM books WHERE extstorage != ? AND NOT(bookstate = ?) AND displaystatus = ?";
        String[] params;
        if (type == 1)
        {
            query += " AND modified != ? ORDER BY modified DESC, created DESC";
            params = new String[] { "", "hidden", "1", "0" };
        }
        else
        {
            query += " ORDER BY created DESC, purchasetime DESC";
            params = new String[] { "", "hidden", "1" };
        }
        ArrayList<Book> books = getBookList(query, params);
        return getSummaryViewCursor(books, null);
    }

    /**
     * The summary view's bookmark (markUpType 1) or highlight (2) list: the books of the given
     * markups in their order, each opening at its markup. Hidden books are left out.
     */
    public Cursor getSummaryViewBooksForRecentMarkup(final ArrayList<SummaryMarkupInfo> markups, final int markUpType)
    {
        // Runs one lookup per markup. A markup whose book is missing, hidden or not displayed is
        // dropped together with its annotation id, which keeps books and annotationIds
        // index-aligned for getSummaryViewCursor. A book with two markups appears twice, once for
        // each annotation.
        logDebug("getSummaryViewBooksForRecentMarkup(): type " + markUpType + ", " + markups.size() + " books");
        ArrayList<Book> books = new ArrayList<Book>();
        ArrayList<Integer> annotationIds = new ArrayList<Integer>();
        for (SummaryMarkupInfo markup : markups)
        {
            ArrayList<Book> found = getBookList("SELECT * FROM books WHERE _id = ? AND NOT(bookstate = ?) AND displaystatus = ?",
                    new String[] { String.valueOf(markup.booksDbId), "hidden", "1" });
            if (!found.isEmpty())
            {
                books.add(found.get(0));
                annotationIds.add(markup.annotationId);
            }
        }
        return getSummaryViewCursor(books, annotationIds);
    }

    /**
     * One row per book with the columns the summary view reads. The intent opens the book as
     * RouterActivity takes it from another app: VIEW with the book's path in the "intent" extra,
     * and the markup to open at in "annotationID". The app keeps one cover per book (a JPEG), so
     * both thumbnail sizes carry it; a book with no cover of its own gets the default cover art.
     */
    private Cursor getSummaryViewCursor(final ArrayList<Book> books, final ArrayList<Integer> annotationIds)
    {
        // The array given to addRow must follow the column order declared here. The intent becomes
        // text through toUri(Intent.URI_INTENT_SCHEME), the intent: form that Intent.parseUri can
        // rebuild. When annotationIds is not null, it must be as long as books. A thumbnail error
        // is logged and, like a missing cover, replaced by
        // DefaultThumbnails.buildFrontCover(null).
        final Context context = ClientConfigMgr.getAppContext();
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title", "description", "intent",
                "thumb_l_type", "thumb_l_data", "thumb_s_type", "thumb_s_data" }, books.size());
        for (int i = 0; i < books.size(); i++)
        {
            Book book = books.get(i);
            Intent open = new Intent(Intent.ACTION_VIEW);
            open.setClass(context, RouterActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("intent", book.getAbsolutePath(context));
            if (annotationIds != null)
            {
                open.putExtra("annotationID", annotationIds.get(i).intValue());
            }
            byte[] cover = null;
            try
            {
                cover = ThumbnailDbOperation.getInstance().getThumbnailImage(book);
            }
            catch (Exception e)
            {
                logError("getSummaryViewCursor: thumbnail of " + book.getPrimaryKey(), e);
            }
            if (cover == null)
            {
                cover = DefaultThumbnails.buildFrontCover(null);
            }
            cursor.addRow(new Object[] { book.getPrimaryKey(), book.getTitle(), book.getAuthor(),
                    open.toUri(Intent.URI_INTENT_SCHEME), "image/jpeg", cover, "image/jpeg", cover });
        }
        return cursor;
    }

    // Keeps books whose storage path does not start with Reader/, compared case-sensitively. An
    // error is logged, and the books collected so far are returned.
    public ArrayList<Book> getNonReaderFolderBooks()
    {
        ArrayList<Book> ret = new ArrayList<Book>();
        try
        {
            logDebug("getNonReaderFolderBooks()");

            String query = "SELECT * FROM books WHERE extstorage!=''";
            ArrayList<Book> mBooks = getBookList(query, null);
            for (Book book : mBooks)
            {
                if (!book.getStorage_path().startsWith("Reader/"))
                    ret.add(book);
            }

        }
        catch (Exception e)
        {
            ErrorLogUtil.logException(e, new StringBuilder(""), "BookDbOperation");
        }
        return ret;
    }

    // Copies display fields from the book into a new RSItem. A file size that is not a whole
    // number leaves the item's fileSize at its default, and the price is always set to 0.
    public RSItem makeRSItemFromBook(Book book)
    {
        if (book == null)
            return null;

        RSItem item = new RSItem();
        item.bookPrimaryKey = book.getPrimaryKey();
        item.detailURL = book.getWeb_detail();
        item.mainURL = book.getWeb_streaming();
        item.authorNms = book.getAuthor();
        item.contentsNm = book.getTitle();
        try
        {
            item.fileSize = Integer.parseInt(book.getFile_size());
        }
        catch (Exception e)
        {
            // keep the default size when the stored value is not a number
        }
        item.priceIncludeTax = 0;
        item.publisherNm = book.getPublisher();
        item.rsThumbnail = book.getThumbnail_url();
        item.titleId = book.getSonyPublicationNameId();
        return item;
    }

    /**
     * Builds an unsaved series book from the item, based on a stored book of the same title.
     * Returns null when no such book exists or the item's book is already stored.
     */
    public Book makeSeriesBookFromRSItem(RSItem item)
    {
        // Returns null when no stored row shares the item's title id, since that row is the
        // template for every field not set below. It also returns null when getBookByAid already
        // finds a book whose id starts with the item's id.
        if (item == null)
            return null;

        Book seriesBook = getBook("SELECT * FROM books WHERE sonypublicationNameID = ?", item.getTitleId());
        if (seriesBook == null)
            return null;

        if (getBookByAid(item.getAid()) != null)
            return null;

        // The copy gets primary key -1, so addBook will accept it. It also gets the owner, accrual
        // and state values that getUnpurchasedSeriesBooks selects on.
        Book book = new Book(seriesBook);
        book.setPrimaryKey(-1);
        book.setIs_purchased(false);
        book.setThumbnail_url(item.getRsThumbnail());
        book.setTitle(item.getContentsNm());
        book.setAuthor(item.getAuthorNms());
        book.setAllAuthors(item.getAuthorNms());
        book.setShort_desc(item.getTitleExplanation());
        book.setWeb_detail(item.getDetailURL());
        book.setPublisher(item.getPublisherNm());
        book.setFile_size(String.valueOf(item.getFileSize()));
        book.setBookid(item.getAid());
        book.setContent_owner("content_owner_rsitem");
        book.setSonyPublicationNameId(item.getTitleId());
        book.setPrismPublicationName(item.getContentsNm());
        book.setAccrual_method("unpurchased");
        // getSortTitle is read from the template copy, so an empty sorter is filled with the sort
        // title the copy carries. updateBookSorter later uses that sorter as the sort title as it
        // is.
        if (book.getPublicationNameSorter() == null || book.getPublicationNameSorter().isEmpty())
        {
            book.setPublicationNameSorter(book.getSortTitle());
        }
        // Price 0 with a main URL gives a free book streaming that URL. Price 0 without one gives
        // an unpurchased book with the sample URL. Any other price gives an unpurchased book
        // streaming the main URL when present, else the sample URL.
        if (item.getPriceIncludeTax() == 0 && !TextUtils.isEmpty(item.getMainURL()))
        {
            book.setBook_state("free");
            book.setWeb_streaming(item.getMainURL());
        }
        else
        {
            book.setBook_state("unpurchased");
            book.setWeb_streaming(TextUtils.isEmpty(item.getMainURL()) ? item.getSampleURL() : item.getMainURL());
        }
        book.setSonyEpisodeSortKey(makeSonyEpisodeIndex(item.getTitleIndex()));
        book.setPriceIncludeTax(Integer.toString(item.getPriceIncludeTax()));
        book.setCompleteFlag(item.getCompletedFlg());
        // The remaining setters clear what belonged to the template's own copy, such as paths,
        // dates, positions, reading time and periods, so nothing local carries over to the unsaved
        // book.
        book.setTitleSorter("");
        book.setCreateddate(null);
        book.setModifieddate(null);
        book.setCurrent_pos(null);
        book.setRead_level(0);
        book.setContent_url("");
        book.setWeb_related("");
        book.setNetwork_pos(null);
        book.setStorage_path("");
        book.setStorage_id(0);
        book.setEntitlement_book_id("");
        book.setStoreId("");
        book.setPurchase_time("");
        book.setReading_time(0L);
        book.setIs_favourite(false);
        book.setMarkup_Synctime("");
        book.setFile_lastModified("");
        book.setDisplayStatus(true);
        book.setUserPrefs(0);
        book.setEpub_version("");
        book.setSyncBookId("");
        book.setLanguage("");
        book.setEnhancedContent("");
        book.setDistributionPeriod_start("");
        book.setDistributionPeriod_end("");
        book.setReadingPeriod_start("");
        book.setReadingPeriod_end("");
        book.setAward("");
        book.setLastImagePath_p(null);
        book.setLastImagePath_l(null);
        book.setMediaStatus(null);
        book.setAllAwards("");
        book.setEnhancedContent("");
        return book;
    }
}
