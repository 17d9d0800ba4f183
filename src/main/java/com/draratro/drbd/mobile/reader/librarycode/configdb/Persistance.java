/*
 * Static wrappers over two private SharedPreferences files. "isFirstRun.pref" holds two flags that
 * read true until they are set to false. "isDebugWriteLog.pref" holds an int log level that
 * defaults to 0. Every write uses commit, so it finishes before the method returns.
 */
package com.draratro.drbd.mobile.reader.librarycode.configdb;

import android.content.Context;
import android.content.SharedPreferences;

import com.draratro.drbd.reader.android.util.LogAdapter;

public class Persistance {
	
	/**
	 * Only the first-run file is cleared, so both first-run flags read true again while the log
	 * level stays as it was.
	 */
	public static void clearPreferences(Context context) {
		SharedPreferences settings = context.getSharedPreferences("isFirstRun.pref", Context.MODE_PRIVATE);
		settings.edit().clear().commit();
	}

	public static void setFirstRunComplete(Context context) {
		LogAdapter.verbose("Persistance", "setFirstRunComplete");
		SharedPreferences settings = context.getSharedPreferences("isFirstRun.pref", Context.MODE_PRIVATE);
		settings.edit().putBoolean("isFirstRun", false).commit();
	}

	public static boolean isFirstRun(Context context) {
		SharedPreferences settings = context.getSharedPreferences("isFirstRun.pref", Context.MODE_PRIVATE);
		// The flag is read twice, once for the log line and once for the return value, with the
		// same default of true.
		LogAdapter.info("Persistance", "isFirstRun " + settings.getBoolean("isFirstRun", true));
		return  settings.getBoolean("isFirstRun", true);
	}

	public static void setAppFirstLaunch(Context context) {
		LogAdapter.verbose("Persistance", "setAppFirstLaunch");
		SharedPreferences settings = context.getSharedPreferences( "isFirstRun.pref", Context.MODE_PRIVATE);
		settings.edit().putBoolean("appFirstLaunch", false).commit();

	}
	public static boolean isAppFirstLaunch(Context context) {
		SharedPreferences settings = context.getSharedPreferences( "isFirstRun.pref", Context.MODE_PRIVATE);
		LogAdapter.info("Persistance", "isAppFirstLaunch " +settings.getBoolean("appFirstLaunch", true));
		return  settings.getBoolean("appFirstLaunch", true);
	}

	public static void setWriteLog(Context context, int writeLogLevel) {
		SharedPreferences settings = context.getSharedPreferences("isDebugWriteLog.pref", Context.MODE_PRIVATE);
		settings.edit().putInt("WriteLogLevel", writeLogLevel).commit();
	}
	public static int getWriteLogLevel(Context context) {
		SharedPreferences settings = context.getSharedPreferences("isDebugWriteLog.pref", Context.MODE_PRIVATE);
		// Returns 0 when no level has ever been stored.
		return settings.getInt("WriteLogLevel", 0);
	}
}
