package com.draratro.drbd.android.database.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * This class is used for creating SQLiteDatabase in a consistent way.
 */
public class SQLiteDatabaseFactory
{
    /**
     * 60 * 1000 * 5 = 300000 ms, the overall retry budget when callers pass no timeout.
     */
    private static final int DEFAULT_TIMEOUT_MS = (60 * 1000) * 5; // default timeout time is 5 minutes
    private static final int DEFAULT_WAIT_INTERVAL_SEC = 1; // wait for 1 second

    /**
     * Open SQLiteDB with default parameters.
     */
    public static SQLiteDatabase openSQLiteDatabase(String path, SQLiteDatabase.CursorFactory factory, int flags)
    {
	return openSQLiteDatabase(path, factory, flags, false, DEFAULT_TIMEOUT_MS, DEFAULT_WAIT_INTERVAL_SEC);
    }

    /**
     * Open SQLiteDB with modified retryOnLockedDB.
     */
    public static SQLiteDatabase openSQLiteDatabase(String path, SQLiteDatabase.CursorFactory factory, int flags,
	    boolean retryOnLockedDB)
    {
	return openSQLiteDatabase(path, factory, flags, retryOnLockedDB, DEFAULT_TIMEOUT_MS,
	        DEFAULT_WAIT_INTERVAL_SEC);
    }

    /**
     * Open SQLiteDB with modified timeout_ms.
     */
    public static SQLiteDatabase openSQLiteDatabase(String path, SQLiteDatabase.CursorFactory factory, int flags,
	    boolean retryOnLockedDB, int timeout_ms)
    {
	return openSQLiteDatabase(path, factory, flags, retryOnLockedDB, timeout_ms, DEFAULT_WAIT_INTERVAL_SEC);
    }

    /**
     * Full form; all other overloads end here. With retry on, a lock is retried every
     * wait_interval_sec seconds until timeout_ms has passed since the first attempt.
     */
    public static SQLiteDatabase openSQLiteDatabase(String path, SQLiteDatabase.CursorFactory factory, int flags,
	    boolean retryOnLockedDB, int timeout_ms, int wait_interval_sec)
    {
	SQLiteDatabase sqliteDB = null;

	sqliteDB = HoneyCombSQLiteDatabaseFactory.openSQLiteDatabase(path, factory, flags, retryOnLockedDB, timeout_ms,
	        wait_interval_sec);

	return sqliteDB;
    }
}
