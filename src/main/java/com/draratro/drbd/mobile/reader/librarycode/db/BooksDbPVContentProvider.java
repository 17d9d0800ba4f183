/*
 * Serves the books table to other components through Android's ContentProvider query and update
 * calls, with all storage work done by the BookDbOperation singleton; insert, delete and getType
 * do nothing. Each URI is classified by BooksDbPVContentDescriptor.uriMatcher: code 1 names one
 * book by absolute path in the last path segment, code 2 names one by primary key, and anything
 * else applies the caller's selection to the whole table. A request_sync query parameter of "true"
 * makes a single-book query start a pull of the reading position and a single-book update queue a
 * create task carrying the current position. Every single-book update also queues an
 * ExternalDBTask for that book.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.extdb.ExternalDBTask;
import com.draratro.drbd.mobile.reader.librarycode.extdb.ExternalDBTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.HandleReadingPositions;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ReadingPositionIF;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BooksDbPVContentProvider extends ContentProvider {

    /**
     * Returns without queuing anything when the book has no position bytes; otherwise builds an
     * opcode 1 ReadingPositionIF with the UTC creation time, read level as percent and encoded
     * position, wraps it in an ExternalTask of type 8 and queues it on the ExternalTaskScheduler
     * singleton.
     */
    private void requestPositionSyncCreateTask(Book book) {
        byte[] posInfo = book.getCurrent_pos();
        if (posInfo == null) {
            return;
        }

        // First create a CREATE task to sync position info with server
        ExternalTask task1 = new ExternalTask(8);
        ReadingPositionIF readingPosIF = new ReadingPositionIF();
        readingPosIF.setBook(book);
        readingPosIF.setOpcode(1);
        readingPosIF.setCreatedDate(TimeUtil.getCurrentTimeUTCAsString());
        readingPosIF.setPercent(book.getRead_level());
        // URL_SAFE swaps + and / for - and _, and NO_WRAP keeps the text on one line; padding
        // stays, so bytes 0xFB 0xFF encode to "-_8=".
        String position = Base64.encodeToString(posInfo, Base64.URL_SAFE | Base64.NO_WRAP);
        position = new String(position.getBytes());
        readingPosIF.setReadingPos(BooksDbPVContentDescriptor.Util.getPositionString(position.getBytes()));
        task1.setObj(readingPosIF);
        ExternalTaskScheduler.getInstance().addTask(task1);
    }


    /**
     * Opcode 0 carries only the book, with no time, percent or position, and the task goes
     * straight to a new HandleReadingPositions rather than onto the scheduler queue used for
     * create tasks.
     */
    private void requestPositionSyncPullTask(Book book) {
        ExternalTask task1 = new ExternalTask(8);
        ReadingPositionIF readingPosIF = new ReadingPositionIF();
        readingPosIF.setBook(book);
        readingPosIF.setOpcode(0);
        task1.setObj(readingPosIF);
        new HandleReadingPositions(task1);
    }

    /**
     * Deletion is not supported; every call reports 0 rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Opens nothing here; BookDbOperation is reached through getInstance on each query or update.
     */
    @Override
    public boolean onCreate() {
        LogAdapter.verbose("BooksDbPVContentProvider", "onCreate()");
        return true;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Only the exact lowercase text "true" turns sync on; a missing parameter, "TRUE" or "1"
        // leave it false.
        Boolean requestSync = false;
        String requestSyncParam = uri.getQueryParameter("request_sync");

        if ((requestSyncParam != null) && requestSyncParam.equals("true")) {
            requestSync = true;
        }

        Cursor cur = null;
        switch (BooksDbPVContentDescriptor.uriMatcher.match(uri)) {

            // Query a single book by path
            case 1: {
                // getLastPathSegment returns the decoded segment, so an absolute path with slashes
                // must arrive percent-encoded as one segment.
                String absolutePath = uri.getLastPathSegment();
                Book book = BookDbOperation.getInstance().getBookByAbsolutePath(absolutePath);
                if (requestSync) {
                    requestPositionSyncPullTask(book);
                }
                // The path must match a stored book, because its primary key is used directly to
                // build the selection.
                cur = BookDbOperation.getInstance()
                    .queryBooks(projection, "_id= ?", new String[] {String.valueOf(book.getPrimaryKey())}, null, null,
                        sortOrder);
                break;
            }
            // Query a single book by pk
            case 2: {
                String pk = uri.getLastPathSegment();
                if (requestSync) {
                    // A null projection loads every column so Book(Cursor) is not limited by the
                    // caller's projection; this cursor is closed before the result cursor is
                    // built, and no row means no sync.
                    Cursor curSync = BookDbOperation.getInstance().queryBooks(null, "_id=?", new String[] {pk}, null, null,
                        sortOrder);
                    if (curSync != null) {
                        if (curSync.moveToFirst()) {
                            Book book = new Book(curSync);
                            requestPositionSyncPullTask(book);
                        }
                        curSync.close();
                    }
                }

                cur = BookDbOperation.getInstance().queryBooks(projection, "_id=?", new String[] {pk}, null, null, sortOrder);
                break;
            }
            // Query the complete books database
            default: {
                // The caller's selection and arguments pass through unchanged.
                cur = BookDbOperation.getInstance().queryBooks(projection, selection, selectionArgs, null, null, sortOrder);
            }
        }

        return cur;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // We need to ensure that the values to be updated do only contain column names that are part of the real db
        List<String> columnNames = BookDbOperation.getInstance().getColumnNames("books");
        Iterator<Map.Entry<String, Object>> iter = values.valueSet().iterator();
        while (iter.hasNext()) {
            String columnName = iter.next().getKey();
            if (!columnNames.contains(columnName)) {
                LogAdapter.debug("BooksDbPVContentProvider", "update: removing " + columnName + "='" + values.get(columnName) + "' from values");
                iter.remove();
            }
        }

        Boolean requestSync = false;
        String requestSyncParam = uri.getQueryParameter("request_sync");
        if ((requestSyncParam != null) && requestSyncParam.equals("true")) {
            requestSync = true;
        }
        LogAdapter.debug("BooksDbPVContentProvider", "update: requestSync: " + requestSync + ", uri: " + uri + ", values: " + values);

        switch (BooksDbPVContentDescriptor.uriMatcher.match(uri)) {
            case 1: { // Update a single book, identified by its absolute path
                String absolutePath = uri.getLastPathSegment();
                Book book = BookDbOperation.getInstance().getBookByAbsolutePath(absolutePath);
                // Unlike case 2, this uses updateBook, and the Book handed to the tasks below is
                // the one loaded before the update was applied.
                int retVal = BookDbOperation.getInstance().updateBook(values, "_id = ?", new String[] {String.valueOf(book.getPrimaryKey())});
                // The ExternalDBTask of type 2 with dbType 0 is queued on every single-book
                // update, whatever the row count and whether or not sync was requested.
                ExternalDBTask task = new ExternalDBTask(2);
                task.setDbloc(book.getAbsolutePath(ClientConfigMgr.getAppContext()));
                task.setDbType(0);
                task.setObj(book);
                ExternalDBTaskScheduler.getInstance().addTask(task);
                if (requestSync) {
                    requestPositionSyncCreateTask(book);
                }
                return retVal;
            }
            case 2: {
                String pk = uri.getLastPathSegment();
                // After plainupdate the row is read back, so the tasks carry the updated values;
                // if no row matches, no task is queued and retVal is still returned.
                int retVal = BookDbOperation.getInstance().plainupdate("books", values, "_id=?", new String[] {pk});
                Cursor c = BookDbOperation.getInstance().queryBooks(null, "_id=?", new String[] {pk}, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        Book book = new Book(c);
                        ExternalDBTask task = new ExternalDBTask(2);
                        task.setDbloc(book.getAbsolutePath(ClientConfigMgr.getAppContext()));
                        task.setDbType(0);
                        task.setObj(book);
                        ExternalDBTaskScheduler.getInstance().addTask(task);
                        if (requestSync) {
                            requestPositionSyncCreateTask(book);
                        }
                    }
                    c.close();
                }
                return retVal;
            }
            default: { // Update the whole books table !!
                // Table-wide updates queue no external task and ignore request_sync.
                return BookDbOperation.getInstance().plainupdate("books", values, selection, selectionArgs);
            }
        }

    }

}
