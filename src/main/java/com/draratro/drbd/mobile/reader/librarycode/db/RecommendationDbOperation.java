/*
 * Wraps the recommendations table in a process-wide singleton. initRecommendationDB must run first
 * to create the helper and open the writable database; the add, update, delete and lookup methods
 * then use it. Those methods first check that the helper exists and then lock on it, so concurrent
 * callers take turns. Reads either map a row into a Recommendation or Book, or return a cursor the
 * caller must close. closeRecommendationDB releases both handles and clears the singleton, so the
 * next getInstance builds a fresh object that needs initRecommendationDB again.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.resources.DebugLogger;
import app.resources.ErrorLogUtil;

import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.Set;

import logging.BooleanLogger;

/**
 * This class is responsible for managing the Recommendation database with helper
 * method.
 * 
 */
public class RecommendationDbOperation extends BaseDbOperation
{
	/**
	 * Holds the singleton; closeRecommendationDB sets it back to null.
	 */
	public static RecommendationDbOperation instance = null;
	/**
	 * Stays null until initRecommendationDB runs. Guarded methods treat null as "not initialised"
	 * and otherwise use this object as their lock.
	 */
	public RecommendationDbHelper dbHelper = null;

	private RecommendationDbOperation()
	{
	}

	/**
	 * Closing errors are logged rather than rethrown, so a failing close inside a finally block
	 * cannot replace the caller's result.
	 */
	private void closeCursor(Cursor curser)
	{
		try
		{
			if (curser != null)
			{
				curser.close();
			}
		}
		catch (Exception e)
		{
			ErrorLogUtil.appendAndLogError(e, new StringBuilder("closing cursor: caught exception: "),
					"RecommendationDbOperation", e);
		}
	}

	/**
	 * Synchronised so that two threads calling at once cannot each create an instance.
	 */
	public static synchronized RecommendationDbOperation getInstance()
	{
		if (instance == null)
		{
			instance = new RecommendationDbOperation();
		}
		return instance;
	}

	/**
	 * Returns false, after a verbose log, when initRecommendationDB has not run or the database
	 * was closed.
	 */
	private boolean sanityCheckDBhelper()
	{
		if (null == dbHelper)
		{
			LogAdapter.verbose("RecommendationDbOperation", "bHelper is null, DBOperation failed, doing nothing.");
			return false;
		}
		else
		{
			return true;
		}
	}

	public boolean add(Recommendation recommendation)
	{
		boolean issuccess = false;
		String detail = "update(): recommendation: " + recommendation.getEntry_title();
		LogAdapter.verbose("RecommendationDbOperation", detail);
		if (!sanityCheckDBhelper())
		{
			return false;
		}
		synchronized (dbHelper)
		{
			try
			{
				ContentValues vals = new ContentValues();
				recommendation.serializeValues(vals);
				// insertOrThrow returns the new row ID as a long. It is narrowed to int and stored
				// as the object's key, so later delete calls target the same row.
				recommendation.setDbKey((int) database.insertOrThrow("recommendations", null, vals));
				issuccess = true;
			}
			catch (Exception e)
			{
				LogAdapter.error("RecommendationDbOperation", "SQLException: " + detail + " \n" + e.toString());
			}
		}
		if (issuccess)
		{
			BooleanLogger.logWithFlag(" issuccess: ", "RecommendationDBOperation add", issuccess);
		}
		return issuccess;
	}

	public void closeRecommendationDB()
	{
		try
		{
			// The lock is taken on the helper before it is nulled, so a guarded operation already
			// holding it finishes before the handles are closed.
			synchronized (dbHelper)
			{
				try
				{
					if (database != null)
					{
						database.close();
					}
				}
				catch (Exception e)
				{
					LogAdapter.error("RecommendationDbOperation", "closing database: caught exception: " + e.toString(), e);
				}
				dbHelper.close();
				dbHelper = null;
			}
			// Clearing the singleton makes the next getInstance build a new object, which needs
			// initRecommendationDB before use.
			instance = null;
		}
		catch (Exception e)
		{}
	}

	public boolean delete(Recommendation recommendation)
	{
		boolean issuccess = false;
		String detail = "delete() recommendation: " + recommendation.getEntry_title();
		LogAdapter.verbose("RecommendationDbOperation", detail);
		if (!sanityCheckDBhelper())
		{
			return false;
		}
		synchronized (dbHelper)
		{
			try
			{
				String whereClause = "_id=?";
				// The key is bound as a parameter. A key that matches no row deletes nothing and
				// still counts as success.
				String[] whereArg =
				{ Integer.toString(recommendation.getDbKey()) };
				database.delete("recommendations", whereClause, whereArg);
				issuccess = true;
			}
			catch (Exception e)
			{
				LogAdapter.error("RecommendationDbOperation", "SQLException: " + detail + " \n" + e.toString());
			}
		}
		return issuccess;
	}

	public void deleteTable()
	{
		LogAdapter.verbose("RecommendationDbOperation", "deleteTable()");
		if (!sanityCheckDBhelper())
		{
			return;
		}
		// Dropping the table and recreating it through the helper's onCreate empties it while
		// keeping the schema. Unlike the other writers, this runs without the helper lock.
		try
		{
			// delete the table
			database.execSQL("DROP TABLE IF EXISTS recommendations");
			// re-create the table
			dbHelper.onCreate(database);
		}
		catch (Exception e)
		{
			LogAdapter.error("RecommendationDbOperation", "SQLException: " + "deleteTable() \n" + e.toString());
		}
	}

	public void fireDBListener()
	{
		LogAdapter.verbose("RecommendationDbOperation", "fireDbListener");
		// A placeholder Recommendation carrying only a fixed title is passed to the listener to
		// signal a change to the table as a whole.
		Recommendation tableToMenuLevelCallbacRecommendation = new Recommendation("");
		tableToMenuLevelCallbacRecommendation.setEntry_title("fireDBListener Recommendation Object");
		DbListener.getInstance().callUpdateListener(tableToMenuLevelCallbacRecommendation, 0);
	}

	public Recommendation getRecommendation(String mQuery, String mKey)
	{
		Recommendation recommendation = null;
		LogAdapter.verbose("RecommendationDbOperation", "getRecommendation() query");
		if (!sanityCheckDBhelper())
		{
			return null;
		}
		synchronized (dbHelper)
		{
			Cursor cursor = null;
			try
			{
				String[] selectArgs =
				{ mKey };
				// The caller supplies the whole SQL, with exactly one bind value for its
				// placeholder. The cursor is handed to the Recommendation constructor and closed
				// afterwards in finally.
				cursor = database.rawQuery(mQuery, selectArgs); // _id=?
				recommendation = new Recommendation(cursor);
			}
			catch (Exception e)
			{
				LogAdapter.error("RecommendationDbOperation", "SQLException: " + "getRecommendation() query \n" + e.toString());
			}
			finally
			{
				closeCursor(cursor);
			}
		}
		return recommendation;
	}

	public Book getRecommendationAsABookByPrimaryKey(String primarKey)
	{
		// An empty key or "-1" returns null before the database is touched.
		if (TextUtils.isEmpty(primarKey) || primarKey.equals("-1")){
			return null;
		}
		
		Recommendation recommendation = null;
		LogAdapter.verbose("RecommendationDbOperation", "getRecommendationAsABookByPrimaryKey()");
		if (!sanityCheckDBhelper())
		{
			return null;
		}
		synchronized (dbHelper)
		{
			Cursor cursor = null;
			try
			{
				String query = "SELECT * FROM recommendations WHERE _id=?";
				String[] selectArgs =
				{ primarKey };
				cursor = database.rawQuery(query, selectArgs); // _id=?
				// An empty result leaves recommendation null. Further down, that still yields an
				// empty Book rather than null.
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					recommendation = new Recommendation(cursor);
				}
			}
			catch (Exception e)
			{
				LogAdapter.error("RecommendationDbOperation", "SQLException: " + "getRecommendationAsABookByPrimaryKey() \n" + e.toString());
			}
			finally
			{
				closeCursor(cursor);
			}
		}
		// Copies the stored fields onto a new Book; for example, productID becomes the book id and
		// link_webpreview_href becomes the streaming link.
		Book book = new Book();
		if (recommendation != null)
		{
			book.setFrontcover(recommendation.getFrontcover());
			book.setTitle(recommendation.getEntry_title());
			book.setAuthor(recommendation.getCreator_name());
			book.setAllAuthors(recommendation.getAllCreators_name());
			book.setShort_desc(recommendation.getBook_short_description());
			book.setWeb_detail(recommendation.getLink_href());
			book.setWeb_streaming(recommendation.getLink_webpreview_href());
			book.setPublisher(recommendation.getPublisher());
			book.setBookType(recommendation.getBook_type());
			book.setEnhancedContent(recommendation.getEnhancedContent());
			book.setFile_size(recommendation.getBook_file_size());
			book.setAllAwards(recommendation.getAllAwards());
			book.setBookid(recommendation.getProductID());
		}
		return book;
	}

	public Recommendation getRecommendationByKey(final String primaryKey)
	{
		// Same guard as the Book variant, but here a missing row also returns null.
		if (TextUtils.isEmpty(primaryKey) || primaryKey.equals("-1")){
			return null;
		}
		
		Recommendation recommendation = null;
		LogAdapter.verbose("RecommendationDbOperation", "getRecommendationByKey()");
		if (!sanityCheckDBhelper())
		{
			return null;
		}
		synchronized (dbHelper)
		{
			Cursor cursor = null;
			try
			{
				String query = "SELECT * FROM recommendations WHERE _id=?";
				String[] selectArgs =
				{ primaryKey };
				cursor = database.rawQuery(query, selectArgs); // _id=?
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					recommendation = new Recommendation(cursor);
				}
			}
			catch (Exception e)
			{
				LogAdapter.error("RecommendationDbOperation", "SQLException: " + "getRecommendationByKey() \n" + e.toString());
			}
			finally
			{
				closeCursor(cursor);
			}
		}
		return recommendation;
	}

	/**
	 * The returned cursor is left open, and closing it is the caller's job. Null comes back when
	 * the database is not initialised or the query fails.
	 */
	public Cursor getRecommendationCursor(String sqlstr, String[] selectArgs)
	{
		Cursor cursor = null;
		LogAdapter.verbose("RecommendationDbOperation", "getRecommendationList()");
		if (!sanityCheckDBhelper())
		{
			return null;
		}
		synchronized (dbHelper)
		{
			try
			{
				cursor = database.rawQuery(sqlstr, selectArgs);
			}
			catch (Exception e)
			{
				LogAdapter.error("RecommendationDbOperation", "SQLException: " + "getRecommendationList() \n" + e.toString());
			}
		}
		return cursor;
	}

	/**
	 * This function will return cursor containing only the fields that are required for displaying the recommendation in library page.
	 * 
	 * @param columnsNeededInLibraryView row limit of the query
	 * @return cursor
	 */
	public Cursor getRecommendationCursorForLibraryView(int columnsNeededInLibraryView)
	{
		// The argument becomes the LIMIT: 5 gives "... ORDER BY _id ASC LIMIT 5", so the first
		// five rows by key come back with only four columns.
		String sqlstr = "SELECT _id, creator_name, entry_title, enhanced_content FROM recommendations ORDER BY _id ASC  LIMIT " + columnsNeededInLibraryView;
		DebugLogger.verboseWithValue("getRecommendationCursorForLibraryView : sqlstr = ",sqlstr, "RecommendationDbOperation");
		return getRecommendationCursor(sqlstr, null);
	}

	/**
	 * Returns a cursor over all recommendation columns, limited to the given number of rows.
	 * 
	 * @param columnsNeededInLibraryView row limit of the query
	 * @return cursor
	 */
	public Cursor getRecommendationCursor(int columnsNeededInLibraryView)
	{
		// Same ordering and limit as the library-view query, but every column is selected.
		String sqlstr = "SELECT * FROM recommendations  ORDER BY _id ASC  LIMIT " + columnsNeededInLibraryView;
		DebugLogger.verboseWithValue("getAllRecommendationList : sqlstr = ",sqlstr, "RecommendationDbOperation");
		return getRecommendationCursor(sqlstr, null);
	}

	/**
	 * Must be called before any other operation. The writable database is kept in the inherited
	 * database field that all methods here share.
	 */
	public void initRecommendationDB(Context context)
	{
		// create and open up the database
		dbHelper = new RecommendationDbHelper(context);
		database = dbHelper.getWritableDatabase();
		// Checks the opened table against RecommendationColumns.columns using the inherited
		// checkColumns.
		checkColumns(database, "RecommendationDbOperation", "recommendations", RecommendationColumns.columns);
	}

	public boolean update(Recommendation recommendation)
	{
		boolean issuccess = false;
		String detail = "update(): recommendation: " + recommendation.getEntry_title();
		LogAdapter.verbose("RecommendationDbOperation", detail);
		if (!sanityCheckDBhelper())
		{
			return false;
		}
		synchronized (dbHelper)
		{
			try
			{
				ContentValues vals = new ContentValues();
				recommendation.serializeValues(vals);
				// replaceOrThrow uses SQLite REPLACE. A row conflicting on a unique key such as
				// _id is replaced; otherwise a new row is inserted. The returned row ID becomes
				// the key.
				recommendation.setDbKey((int) database.replaceOrThrow("recommendations", null, vals));
				issuccess = true;
			}
			catch (Exception e)
			{
				LogAdapter.error("RecommendationDbOperation", "SQLException: " + detail + " \n" + e.toString());
			}
			LogAdapter.verbose("RecommendationDBOperation Update issuccess: ", issuccess
					+ " " + recommendation.getDbKey());
		}
		return issuccess;
	}

	public boolean updateNewRecommendationSet(final Set<Recommendation> recommendations)
	{
		boolean issuccess = false;
		String detail = "updateRecommendations()";
		LogAdapter.verbose("RecommendationDbOperation", detail);

		try
		{
			// All deletes and inserts run in one transaction. If any insert throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back, so the previous
			// rows stay in place.
			database.beginTransaction();
			// A null where clause deletes every row, so the table ends up holding exactly the
			// given set, and an empty set leaves it empty.
			database.delete("recommendations", null, null);

			for(final Recommendation recommendation: recommendations)
			{
				ContentValues vals = new ContentValues();
				recommendation.serializeValues(vals);
				recommendation.setDbKey((int) database.insertOrThrow("recommendations", null, vals));
			}
			database.setTransactionSuccessful();
			issuccess = true;
		}
		catch (Exception e)
		{
			LogAdapter.error("RecommendationDbOperation", "Error updating recommendation list", e);
		}
		finally
		{
			database.endTransaction();
		}

		return issuccess;
	}
}
