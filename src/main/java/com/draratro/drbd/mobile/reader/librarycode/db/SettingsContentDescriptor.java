/*
 * Describes the settings provider by pairing column names and their storage types with a single
 * settings URI. The UriMatcher recognises only that URI, with code 0. getAction maps a few request
 * codes to intent action strings and returns null for all other codes. getType looks up a column's
 * storage type in the same table that the name array mirrors.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class SettingsContentDescriptor {
	public static class Action {
	}

	public static class Columns {
		public static class Value {
			
		}

		/**
		 * Holds the same sixteen names as the type map below, in a different order; a new column
		 * has to be added to both.
		 */
		public static final String[] columnNames = new String[] { "login",
				"brightness", "fontsize", "fontsize_xmdfordotbook", "PageStyle",
				"PageTransition", "PageTransitionComic", "ReadingScreenOrientation",
				"isFirstXmdfDotBookLaunch", "Margins", "justification",
				"extraval", "auto_brightness", "PageTurnup", "userid",
				"username" };
		
		private static final Map<String, Enum<TYPE>> columnTypes = new HashMap<String, Enum<TYPE>>();
		static {
			columnTypes.put("login", TYPE.TEXT);
			columnTypes.put("brightness", TYPE.INTEGER);
			columnTypes.put("auto_brightness", TYPE.TEXT);
			columnTypes.put("fontsize", TYPE.INTEGER);
			columnTypes.put("fontsize_xmdfordotbook", TYPE.INTEGER);
			columnTypes.put("PageStyle", TYPE.TEXT);
			columnTypes.put("PageTransition", TYPE.TEXT);
			columnTypes.put("PageTransitionComic", TYPE.TEXT);
			columnTypes.put("ReadingScreenOrientation", TYPE.TEXT);
			columnTypes.put("isFirstXmdfDotBookLaunch", TYPE.TEXT);
			columnTypes.put("Margins", TYPE.TEXT);
			columnTypes.put("justification", TYPE.TEXT);
			columnTypes.put("extraval", TYPE.TEXT);
			columnTypes.put("PageTurnup", TYPE.TEXT);
			columnTypes.put("userid", TYPE.TEXT);
			columnTypes.put("username", TYPE.TEXT);
		}
		
		static Map<String, Enum<TYPE>> getColumnTypes() {
			return columnTypes;
		}

		public static enum TYPE {
			INTEGER, TEXT, BLOB
		}
	}

	public static class Extra {
		public static class Value {
			
		}
		
	}
	
	public static class Util {
		/**
		 * Returns null for a null name or any name missing from the map; matching is exact, so
		 * "pagestyle" gives null.
		 */
		public static Enum<Columns.TYPE> getType(String columnName) {
			if ((columnName != null) && (Columns.getColumnTypes().containsKey(columnName))) {
				return Columns.getColumnTypes().get(columnName);
			}

			return null;
		}
	}
	
	/**
	 * A fresh builder is used on every call; the URI has no query parameters.
	 */
	public static Uri getURI() {
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("com.draratro.drbd.mobile.reader.librarycode.db.settings");
		builder.path("settings");
		return builder.build();
	}
	
	/**
	 * Codes 2, 4 and 3 map to TUTORIAL, BOOKINFO and SHARE, and every other code returns null. The
	 * initial "" is overwritten on every path, so callers see either an action or null.
	 */
	public static String getAction(int request_type) {
		String action = "";
		
		switch (request_type) {
		case 2:
			action = "com.draratro.drbd.reader.TUTORIAL";
			break;
		case 4:
			action = "com.draratro.drbd.reader.BOOKINFO";		
			break;
		case 3:
			action = "com.draratro.drbd.reader.SHARE";
			break;
		default:
			action = null;
		}
		
		return action;
	}

	public final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// The pattern is taken from getURI itself, so changing the path there also changes what
		// the matcher accepts.
		uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.settings", SettingsContentDescriptor.getURI().getPath(), 0);
	}
}
