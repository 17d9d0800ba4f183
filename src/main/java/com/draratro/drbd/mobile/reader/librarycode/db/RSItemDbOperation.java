/*
 * Wraps an SQLite database behind a process-wide instance and stores RSItem rows in caller-named
 * tables such as newpublications and freebooks. initRSItemDB creates the helper and opens the
 * inherited database. closeRSItemDB closes both and clears the instance, so a later getInstance
 * returns a fresh object that needs initRSItemDB again. Single-row writes, reads and cursor
 * queries lock on dbHelper and return early while it is null. List readers build SELECTs ordered
 * by orderKey then _id and pass them to getRSItemCursor, and batch replacement runs inside one
 * transaction.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;

import logging.BooleanLogger;

import app.resources.DebugLogger;
import app.resources.ErrorLogUtil;

/**
 * Operations of the RSItem database.
 */
public class RSItemDbOperation extends BaseDbOperation {

	/**
	 * Set lazily by getInstance and reset to null by closeRSItemDB.
	 */
	public static RSItemDbOperation instance;
	/**
	 * Also serves as the lock for database access; it is null until initRSItemDB runs and again
	 * after closeRSItemDB, which is the state sanityCheckDBhelper tests for.
	 */
	public RSItemDbHelper dbHelper = null;

	/**
	 * This class is a singleton only.
	 */
	private RSItemDbOperation() {

	}

	/**
	 * Logs any exception instead of rethrowing it, so this can run in finally blocks without
	 * hiding the method's own result.
	 */
	private void closeCursor(Cursor cursor) {
		if (null != cursor) {
			try {
				cursor.close();
			} catch (Exception ex) {
				ErrorLogUtil.appendAndLogError(ex, new StringBuilder("closing cursor: caught exception: "), "RSItemDbOperation", ex); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Synchronized so that two threads calling at the same moment cannot each construct an
	 * instance.
	 */
	public static synchronized RSItemDbOperation getInstance() {
		if (instance == null) {
			instance = new RSItemDbOperation();
		}
		return instance;
	}

	/**
	 * Lets each operation return its failure value instead of touching a database that was never
	 * opened.
	 */
	private boolean sanityCheckDBhelper() {
		if (dbHelper == null) {
			LogAdapter.verbose("RSItemDbOperation", "bHelper is null, DBOperation failed, doing nothing.");
			return false;
		}
		return true;
	}

	/**
	 * Adds RSItem to the database
	 * @param rsItem RSItem to add
	 * @param table Table in DB
	 */
	public boolean add(RSItem rsItem, String table) {
		
		// Inserts with insertOrThrow, so constraint errors arrive as exceptions and yield false
		// rather than a -1 row id. On success the new row id is written back through setDbKey; for
		// example, an insert that gets row 42 leaves getDbKey() at 42. rsItem must be non-null,
		// because its name is read for the log before any check.
		boolean isSuccess = false;
		String logMessage = "update(): RSItem: " + rsItem.getContentsNm() + ", table:" + table;
		LogAdapter.verbose("RSItemDbOperation", logMessage); 
		
		if (!sanityCheckDBhelper()) {
			return false;
		}
		
		synchronized (dbHelper) {
			try {
				ContentValues iv = new ContentValues();
				rsItem.serializeValues(iv);
				// The long row id is cast to int, so ids above Integer.MAX_VALUE would wrap.
				int newId = (int) database.insertOrThrow(table, null, iv);
				rsItem.setDbKey(newId);

				isSuccess = true;
			}
			catch (Exception ex) {
				LogAdapter.error("RSItemDbOperation", "SQLException: " + logMessage + " \n"+ ex.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (isSuccess) {
			BooleanLogger.log(" issuccess: ", "RSItemDBOperation add", isSuccess);
		}
		return isSuccess;
	}

	/**
	 * Close database and set dbHelper to null;
	 */
	public void closeRSItemDB() {
		// Closes the database and then the helper under the helper's lock, and clears dbHelper so
		// later calls fail the sanity check. instance is cleared after the lock is released, so
		// the next getInstance builds a new object.
		try {
			synchronized (dbHelper)
			{
				try {
					// A failure while closing the database is logged, but dbHelper.close() and the
					// null assignment below still run.
					if (null != database) {
						database.close();
					}
				} catch (Exception ex) {
					LogAdapter.error("RSItemDbOperation", "closing database: caught exception: " + ex.toString(),ex); //$NON-NLS-1$
				}

				dbHelper.close();
				dbHelper  = null;
			}

			instance = null;
		} catch (Exception ex) {
			// just catch exceptions from the synchronization
		}

	}
	/**
	 * Remove RSItem from table in DB
	 */
	public boolean delete(RSItem rsItem, String table) {
		// Deletes the row whose _id equals rsItem.getDbKey(), bound as a string. True means the
		// statement ran without error, so a key that matches no row still returns true.
		boolean isSuccess = false;

		String logMessage = "delete() reItem: " + rsItem.getContentsNm() + ", table:" + table;
		LogAdapter.verbose("RSItemDbOperation", logMessage); 
		if (!sanityCheckDBhelper()) {
			return false;
		}
		
		synchronized (dbHelper) {
			try {
				String[] args = new String[]{Integer.toString(rsItem.getDbKey())};
				database.delete(table, "_id=?", args);
				isSuccess = true;
			}
			catch (Exception ex) {
				LogAdapter.error("RSItemDbOperation", "SQLException: " + logMessage + " \n"+ ex.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return isSuccess;
	}

	/**
	 * Drops the table if it exists and then runs the helper's onCreate on the same database. SQL
	 * errors are logged and swallowed, so the caller gets no sign of failure.
	 */
	public void deleteTable(String table) {
		String logMessage = "deleteTable():" + table;
		LogAdapter.verbose("RSItemDbOperation", logMessage); 

		if (!sanityCheckDBhelper()) {
			return;
		}
		try {
			database.execSQL("DROP TABLE IF EXISTS " + table);
			dbHelper.onCreate(database);
		}
		catch (Exception ex) {
			LogAdapter.error("RSItemDbOperation", "SQLException: " + logMessage + " \n"+ ex.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @param table
	 */
	public void fireDBListener(String table) {
		// Sends DbListener a placeholder RSItem that carries only a name. The table picks the type
		// code: newpublications gives 3, and any other name, null included, gives 4.
		LogAdapter.verbose("RSItemDbOperation","fireDbListener"); //$NON-NLS-1$
		RSItem rsItem = new RSItem();
		rsItem.setContentsNm("fireDBListener RSItem Object"); //$NON-NLS-1$

		int dbType;
		if ("newpublications".equals(table)) {
			dbType = 3;
		} else {
			dbType = 4;
		}
		DbListener.getInstance().callUpdateListener(rsItem, dbType);
	}

	/**
	 * @param table
	 * @return Complete list of aids
	 */
	public ArrayList<String> getAids(String table) {

		// The table name is concatenated into the SQL, so it must be a valid identifier. The
		// method returns null both when no cursor is available and when the table has no rows, so
		// a non-null list always holds at least one aid.
		String sqlStr = "SELECT aid FROM " + table + "  ORDER BY orderKey, _id ASC ";
		DebugLogger.log("getAids : sqlstr = ", sqlStr, "RSItemDbOperation");
		Cursor c = getRSItemCursor(sqlStr, null);
		if (null != c) {
			ArrayList<String> aids = null;

			if (c.moveToFirst()) {
				aids = new ArrayList<String>();

				do {
					String aid = c.getString(0);
					aids.add(aid);
				} while (c.moveToNext());
			}
			// This method owns the cursor from getRSItemCursor and closes it once every row is
			// read.
			c.close();
			return aids;
		}

		LogAdapter.verbose("RSItemDbOperation","existing RSItem is null"); //$NON-NLS-1$
		return null;
	}

	/**
	 * @param table
	 * @return Complete list of title ids
	 */
	public ArrayList<String> getTitleIds(String table) {

		// Follows the same flow as getAids for titleId: null for an empty table or a missing
		// cursor, otherwise a list in orderKey, _id order.
		String sqlStr = "SELECT titleId FROM " + table + "  ORDER BY orderKey, _id ASC ";
		DebugLogger.log("getAids : sqlstr = ", sqlStr, "RSItemDbOperation");
		Cursor c = getRSItemCursor(sqlStr, null);
		if (null != c) {
			ArrayList<String> titleIds = null;

			if (c.moveToFirst()) {
				titleIds = new ArrayList<String>();

				do {
					String titleId = c.getString(0);
					titleIds.add(titleId);
				} while (c.moveToNext());
			}
			c.close();
			return titleIds;
		}

		LogAdapter.verbose("RSItemDbOperation","existing RSItem is null"); //$NON-NLS-1$
		return null;
	}

	/**
	 * Calls queryNumEntries directly, without the dbHelper check or lock used elsewhere, so the
	 * database must already be open.
	 */
	public long getContentsCount(String tableName) {
		return DatabaseUtils.queryNumEntries(database, tableName);
	}
	
	/**
	 * Runs caller-supplied SQL with bookshelfId as its only bound argument, so the SQL should
	 * contain exactly one placeholder. The cursor is closed in finally, and any exception leaves
	 * the result null.
	 */
	public RSItem getRSItem(String sql, String bookshelfId) {
		RSItem item = null;
		Cursor c = null;
		LogAdapter.verbose("RSItemDbOperation","getRSItem() query"); //$NON-NLS-1$
		if (!sanityCheckDBhelper()) {
			return item;
		}
		
		synchronized (dbHelper) {
			try {
				String[] whereArgs = new String[] {bookshelfId};
				c = database.rawQuery(sql, whereArgs);
				item  = new RSItem(c);
			}
			catch (Exception e) {
				LogAdapter.error("RSItemDbOperation","SQLException: getRSItem() query \n" + e.toString());
			}
			finally {
				closeCursor(c);
			}
		}
		return item;
	}

	public Book getRSItemAsABookByPrimaryKey(String bookshelfId, String tableName) {
		// Empty ids and "-1" give null. Any other id always yields a Book, because
		// makeBookFromRSItem turns a missing row or a query error into an empty Book.
		RSItem item = null;
		Cursor c = null;
		
		if (TextUtils.isEmpty(bookshelfId) || bookshelfId.equals("-1")) {
			return null;
		}
		
		LogAdapter.verbose("RSItemDbOperation","getRSItemAsABookByPrimaryKey()"); //$NON-NLS-1$
		if (!sanityCheckDBhelper()) {
			return null;
		}
		
		synchronized (dbHelper) {
			try {
				String sql = "SELECT * FROM " + tableName + " WHERE _id=?";
				String[] whereArgs = new String[] {bookshelfId};
				c = database.rawQuery(sql, whereArgs);
				// Moves to the first row before RSItem reads from the cursor; zero rows leave item
				// null.
				if (c != null && c.getCount()>0) {
					c.moveToFirst();
					item  = new RSItem(c);
				}
			}
			catch (Exception e) {
				LogAdapter.error("RSItemDbOperation","SQLException: getRSItemAsABookByPrimaryKey() \n" + e.toString());
			}
			finally {
				closeCursor(c);
			}
		}
		return makeBookFromRSItem(item);
	}

	public RSItem getRSItemByAid(String aid, String tableName) {
		return getRSItemByColumnKey("aid", aid, tableName);
	}

	/**
	 * Only key is bound; the table and column names are concatenated into the SQL. An empty column
	 * name, an empty key or the key "-1" returns null before any query runs. For example, ("aid",
	 * "A1", "freebooks") runs SELECT * FROM freebooks WHERE aid=? with "A1" and keeps the first
	 * row only.
	 */
	public RSItem getRSItemByColumnKey(String columnName, String key, String tableName) {

		Cursor c = null;
		RSItem item = null;
		String logMessage = "getRSItemByColumnKey() table:" + tableName + " column:" + columnName + " key:" + key;

		if (TextUtils.isEmpty(columnName) || TextUtils.isEmpty(key) || key.equals("-1")) {
			return null;
		}
		
		LogAdapter.verbose("RSItemDbOperation", logMessage);
		if (!sanityCheckDBhelper()) {
			return null;
		}
		
		synchronized (dbHelper) {
			try {
				String sql = "SELECT * FROM " + tableName + " WHERE " + columnName + "=?";
				String[] whereArgs = new String[] {key};
				c = database.rawQuery(sql, whereArgs);
				// The finally block still runs on this return, and closeCursor ignores the null
				// cursor.
				if (c==null) {
					return null;
				}
				if (c.getCount()>0) {
					c.moveToFirst();
					item  = new RSItem(c);
				}
			}
			catch (Exception e) {
				LogAdapter.error("RSItemDbOperation", "SQLException: " + logMessage + " \n"+ e.toString());
			}
			finally {
				closeCursor(c);
			}
		}
		
		return item;
	}
	
	public RSItem getRSItemById(String id, String tableName) {
		return getRSItemByColumnKey("_id", id, tableName);
	}

	/**
	 * Returns an open cursor, or null when the helper is missing or the query throws. The lock
	 * covers only the query call, and the caller owns the cursor and must close it.
	 */
	public Cursor getRSItemCursor(String sql, String query[]) {
		LogAdapter.verbose("RSItemDbOperation", "getRSItemCursor()");
		Cursor c = null;
		if (!sanityCheckDBhelper()) {
			return c;
		}

		synchronized (dbHelper) {
			try {
				c = database.rawQuery(sql, query);
			}
			catch (Exception ex) {
				LogAdapter.error("RSItemDbOperation", "SQLException: getRSItemCursor() \n" + ex.toString());
			}
			// never close the cursor here. the cursor will be closed by the
			// caller.
		}

		return c;
	}
    
    public Cursor getRSItemCursor(int count, String table) {
    	// count goes straight into LIMIT, and SQLite treats a negative limit as no limit.
    	String sqlStr = "SELECT * FROM " + table + "  ORDER BY orderKey, _id ASC  LIMIT " + count;
    	DebugLogger.log("getRSItemCursor : sqlstr = ", sqlStr, "RSItemDbOperation");
        return getRSItemCursor(sqlStr, null);
    }

	public Cursor getRSItemCursorForLibraryView(int count) {
		return getRSItemCursorForLibraryView(count, "newpublications");
	}

	/**
	 * @param count
	 * @param table
	 * @return cursor with the columns shown in the library view
	 */
	public Cursor getRSItemCursorForLibraryView(int count, String table) {
		// Selects only the nine columns the library view reads, capped at count rows in the same
		// orderKey, _id order as the other list queries.
		String sqlStr = "SELECT _id, authorNms, contentsNm, salesFrom, promotionEndTm, playTimeLimitDt, applyPriceIncludeTax, reservation, reservedflg FROM " + table 
		+ " ORDER BY orderKey, _id ASC  LIMIT " + count;
		DebugLogger.log("getRSItemCursorForLibraryView : sqlstr = ", sqlStr, "RSItemDbOperation");
		return getRSItemCursor(sqlStr, null);
	}

	/**
	 * @param rsItem
	 * @return initialized book object
	 */
	public Book makeBookFromRSItem(RSItem rsItem) {

		// A null item yields a Book with no fields set rather than null. The book type is fixed to
		// "EPUB", and enhanced content and awards are set to null.
		Book book = new Book();
		
		if (rsItem!=null) {
			
			book.setFrontcover(rsItem.getThumbnailImg());
			book.setTitle(rsItem.getContentsNm());
			book.setAuthor(rsItem.getAuthorNms());
			book.setAllAuthors(rsItem.getAuthorNms());
			book.setShort_desc(rsItem.getTitleExplanation());
			book.setWeb_detail(rsItem.getDetailURL());
			// With main "" and sample "s", the result is "s"; with main "m", the result is "m"
			// whatever the sample is.
			book.setWeb_streaming(TextUtils.isEmpty(rsItem.getMainURL())?rsItem.getSampleURL():rsItem.getMainURL());
			book.setPublisher(rsItem.getPublisherNm());
			book.setBookType("EPUB");
			book.setEnhancedContent(null);
			book.setFile_size(String.valueOf(rsItem.getFileSize()));
			book.setReadingPeriod_end(rsItem.getPlayTimeLimitDt());
			book.setAllAwards(null);
			book.setBookid(rsItem.aid);
		}

		return book;
	}

	public boolean update(RSItem rsItem, String table) {
		// replaceOrThrow inserts the row, or on a uniqueness conflict removes the conflicting row
		// and inserts this one; the returned row id becomes rsItem's key. The log after the try
		// runs on both outcomes, and after a failure it prints the key the item already had.
		boolean isSuccess = false;

		String logMessage = "update(): rsItem: " + rsItem.getContentsNm() + ", table:" + table;
		LogAdapter.verbose("RSItemDbOperation", logMessage); 
		if (!sanityCheckDBhelper()) {
			return false;
		}
		
		synchronized (dbHelper) {
			try {
				ContentValues iv = new ContentValues();
				rsItem.serializeValues(iv);
				int newId = (int) database.replaceOrThrow(table, null, iv);
				rsItem.setDbKey(newId);

				isSuccess = true;
			}
			catch (Exception ex) {
				LogAdapter.error("RSItemDbOperation", "SQLException: " + logMessage + " \n"+ ex.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			LogAdapter.verbose("RSItemDBOperation Update issuccess: ", isSuccess +" " + Integer.toString(rsItem.getDbKey()));
		}
		return isSuccess;
	}


	/**
	 * Open the connection to the Database
	 * @param context
	 */
	public void initRSItemDB(Context context) {
		// Most operations return early until this sets dbHelper, so it must follow getInstance and
		// come before any use. checkColumns then runs on both tables with the RSItemColumns list.
		dbHelper = new RSItemDbHelper(context);
		database = dbHelper.getWritableDatabase();
		
		checkColumns(database, "RSItemDbOperation", "newpublications", RSItemColumns.columns);
		checkColumns(database, "RSItemDbOperation", "freebooks", RSItemColumns.columns);
	}

	/**
	 * @param rsItems
	 * @param replaceCurrentSet
	 * @return update result
	 */
	public boolean updateNewAddRSItemSet(ArrayList<RSItem> rsItems, boolean replaceCurrentSet) {
		// Delegates to the table-taking overload with newpublications.
		return updateNewAddRSItemSet(rsItems, "newpublications", replaceCurrentSet);
	}

	/**
	 * Insert new RSItem set into custom DB. (Use insertOrThrow())
	 * @param rsItems
	 * @param replaceCurrentSet
	 * @param table 
	 * @return update result
	 */
	public boolean updateNewAddRSItemSet(ArrayList<RSItem> rsItems, String table, boolean replaceCurrentSet) {
		// Inserts every item in one transaction, optionally emptying the table first. If any
		// insert throws, no success mark is set, so the delete and all inserts roll back and false
		// is returned; items inserted before the failure keep the row ids already set on them. An
		// empty list with replaceCurrentSet true just clears the table.
		LogAdapter.verbose("RSItemDbOperation", "updateNewRSItemSet()");
		try {
			database.beginTransaction();

			if (replaceCurrentSet) {
				database.delete(table, null, null);
			}

			for (RSItem rsItem : rsItems) {
				ContentValues iv = new ContentValues();
				rsItem.serializeValues(iv);
				int newId = (int) database.insertOrThrow(table, null, iv);
				rsItem.setDbKey(newId);
			}

			database.setTransactionSuccessful();
			return true;
		} catch (Exception ex) {
			LogAdapter.error("RSItemDbOperation", "Error updating rsItem list", ex); //$NON-NLS-1$

			return false;
		} finally {
			// Runs on every path and commits only when setTransactionSuccessful was reached.
			database.endTransaction();
		}
	}

}
