/*
 * Opens an SQLite database and retries while it is locked. With retryOnLockedDB false, the first
 * lock failure throws SQLiteDBLockedException. Otherwise it sleeps wait_interval_sec seconds
 * between attempts until timeout_ms have passed since the first attempt.
 */
package com.draratro.drbd.android.database.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

class HoneyCombSQLiteDatabaseFactory
{

    
    public static SQLiteDatabase openSQLiteDatabase(String path, SQLiteDatabase.CursorFactory factory, int flags,
	    boolean retryOnLockedDB, int timeout_ms, int wait_interval_sec)
    {
	SQLiteDatabase sqliteDB = null;
	long start_time_ms;
	boolean isDBLocked;

	start_time_ms = System.currentTimeMillis();
	do
	{
	    isDBLocked = false;
	    try
	    {
		sqliteDB = SQLiteDatabase.openDatabase(path, factory, flags);
	    }catch (SQLiteDatabaseLockedException sqlLockedEx)
	    {
		if (!retryOnLockedDB)
		{
		    throw new SQLiteDBLockedException(sqlLockedEx);
		}
		long elapsed_time_ms = System.currentTimeMillis() - start_time_ms;
		// The deadline is checked only after a failure. With 5000 ms and 1 s waits, a check at
		// 4900 ms passes and one more attempt runs near 5900 ms.
		if (elapsed_time_ms > timeout_ms)
		{
		    throw new SQLiteDBLockedException(sqlLockedEx);
		}
		
		isDBLocked = true;
		long waitMs = wait_interval_sec * 1000L;
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException e) {
                    //no-op
                }
	    }
	}while(isDBLocked);

	return sqliteDB;
    }

}
