/*
 * Serves app settings through a content-provider interface with no database behind it. query
 * builds a one-row MatrixCursor whose columns are the requested setting names, filling each from
 * the preference stores or native calls according to its declared type. update writes supplied
 * values back into preferences. insert, delete and getType do nothing beyond the base calls and
 * return 0 or null.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.common.SonyBaseContentProvider;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;

import java.util.ArrayList;

public class SettingsContentProvider extends SonyBaseContentProvider {

	/**
	 * The base call runs, but nothing is removed here, so 0 is always returned.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		super.delete(uri, where, whereArgs);
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		super.insert(uri, values);
		return null;
	}

	@Override
	public boolean onCreate() {
		LogAdapter.verbose("SettingsContentProvider", "onCreate()");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projectionStr, String selection,
			String[] selectionArgs, String sortOrder) {
		super.query(uri, projectionStr, selection, selectionArgs, sortOrder);
		
		String[] projection = projectionStr;
		// A null or empty projection falls back to every name in
		// SettingsContentDescriptor.Columns.columnNames.
		if (projection == null || projection.length < 1) {
			projection = SettingsContentDescriptor.Columns.columnNames;
		}

		MatrixCursor cursor = new MatrixCursor(projection);
		ArrayList<Object> resultData = new ArrayList<Object>();

		// Values are appended in projection order so they line up with the cursor's columns. A
		// column of neither type appends nothing.
		for (int i = 0; i < projection.length; i++) {
			Enum<SettingsContentDescriptor.Columns.TYPE> type = SettingsContentDescriptor.Util.getType(projection[i]);
			if (SettingsContentDescriptor.Columns.TYPE.TEXT.equals(type)) {
				// Most text settings fall back to a fixed default when unset; for example,
				// PageStyle gives "Day" and PageTransition gives "PagePeel".
				String value = "";
				if ("PageStyle"
						.equals(projection[i])) {
					value = AppPreferencesIf.getInstance().getStringValue(
							projection[i], "Day");
				} else if ("PageTransition"
						.equals(projection[i])) {
					value = AppPreferencesIf.getInstance().getStringValue(
							projection[i], "PagePeel");
				} else if ("PageTransitionComic"
						.equals(projection[i])) {
					value = AppPreferencesIf.getInstance().getStringValue(
							projection[i], "Slide");
				} else if ("ReadingScreenOrientation"
						.equals(projection[i])) {
					value = AppPreferencesIf.getInstance().getStringValue(
							projection[i], "Auto");
				} else if ("isFirstXmdfDotBookLaunch"
						.equals(projection[i])) {
					value = AppPreferencesIf.getInstance().getStringValue(
							projection[i], "true");
				} else if ("Margins"
						.equals(projection[i])) {
					value = AppPreferencesIf.getInstance().getStringValue(
							projection[i], "Default");
				} else if ("justification"
						.equals(projection[i])) {
					value = AppPreferencesIf.getInstance().getStringValue(
							projection[i], "Default");
				} else if ("extraval"
						.equals(projection[i])) {
					value = AppNetworkPreferencesIf.getInstance().getExtraVal();
				} else if ("auto_brightness"
						.equals(projection[i])) {
					value = AppPreferencesIf.getInstance().getStringValue(
							projection[i], "true");
				} else if ("PageTurnup"
						.equals(projection[i])) {
					value = AppPreferencesIf.getInstance().getStringValue(
							projection[i], "automatic");
				} else if ("userid"
						.equals(projection[i])) {
					value = String.valueOf(ReaderServiceBridge.nativeGetUid());
					LogAdapter.verbose("SettingsContentProvider",
							"query returning: " + projection[i] + "=\"" + value
									+ "\"");
				} else if ("username"
						.equals(projection[i])) {
					value = ReaderServiceBridge.nativeGetPwName(ReaderServiceBridge
							.nativeGetUid());
					// The "pwuidname:" prefix is 10 characters long, so substring(10) keeps only
					// what follows it: "pwuidname:reader" becomes "reader".
					if (value.startsWith("pwuidname:"))
						value = value.substring(10);
					LogAdapter.verbose("SettingsContentProvider",
							"query returning: " + projection[i] + "=\"" + value
									+ "\"");
				} else if ("login"
						.equals(projection[i])) {
					value = AppNetworkPreferencesIf.getInstance()
							.getStringValue(projection[i]);
					// An unset or empty login is reported as "failed" rather than empty.
					if (value == null || value.length() == 0) {
						value = "failed";
					}
				} else {
					// Names without a listed default are read with the one-argument getter.
					LogAdapter.warn("SettingsContentProvider", projection[i]
							+ ": default value is not ready");
					value = AppPreferencesIf.getInstance().getStringValue(
							projection[i]);
				}
				resultData.add(value);
			} else if (SettingsContentDescriptor.Columns.TYPE.INTEGER.equals(type)) {
				int value = AppPreferencesIf.getInstance().getIntValue(
						projection[i]);
				resultData.add(value);
			} else {
				LogAdapter.warn("SettingsContentProvider", "recv unknown data:"
						+ projection[i]);
			}
		}
		
		// Exactly one row is added, so the cursor holds a single row of settings.
		cursor.addRow(resultData.toArray());
		return cursor;
	}

	@Override
	public void shutdown() {
		// There is no DB. Do nothing here
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		super.update(uri, values, where, whereArgs);
		int updatedOrInserted = 0;

		if (null != values) {
			// Only the first 16 entries of columnNames are checked. A key absent from values is
			// skipped, so a partial ContentValues updates only what it contains.
			for (int i = 0; i < 16; i++) {
				Enum<SettingsContentDescriptor.Columns.TYPE> type = SettingsContentDescriptor.Util.getType(SettingsContentDescriptor.Columns.columnNames[i]);
				if (SettingsContentDescriptor.Columns.TYPE.TEXT.equals(type)) {
					String data = values.getAsString(SettingsContentDescriptor.Columns.columnNames[i]);
					if (null != data) {
						AppPreferencesIf.getInstance().setStringValue(
								SettingsContentDescriptor.Columns.columnNames[i], data);
						// The result is 1 if at least one setting was written, whatever the count.
						// It is 0 otherwise, including when values is null.
						updatedOrInserted = 1;
					}
				} else if (SettingsContentDescriptor.Columns.TYPE.INTEGER.equals(type)) {
					Integer data = values.getAsInteger(SettingsContentDescriptor.Columns.columnNames[i]);
					if (null != data) {
						AppPreferencesIf.getInstance().setIntValue(
								SettingsContentDescriptor.Columns.columnNames[i], data);
						updatedOrInserted = 1;
					}
				}
			}
		}
		
		return updatedOrInserted;
	}
}
