/*
 * Describes the annotation content provider by pairing a table of column names and their storage
 * types with builders for three URI shapes. The three shapes are the whole table, one file path
 * and one numeric id, and each carries a request_sync query flag. A UriMatcher maps those same
 * three shapes to codes 0, 1 and 2. The builders and the matcher patterns must be kept in step,
 * because a URI that a builder creates is only useful if the matcher recognises it.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class AnnotationDbContentDescriptor {
	public static class Columns {
		/**
		 * Filled once by the static block below; it is a HashMap, so the columns have no defined
		 * order.
		 */
		private static final Map<String, Enum<TYPE>> columnTypes = new HashMap<String, Enum<TYPE>>();
		static {
			columnTypes.put("_id", TYPE.INTEGER);
			columnTypes.put("markupid", TYPE.TEXT);
			columnTypes.put("markuptitle", TYPE.TEXT);
			columnTypes.put("markupcomment", TYPE.TEXT);
			columnTypes.put("markupetag", TYPE.TEXT);
			columnTypes.put("markupurl", TYPE.TEXT);
			columnTypes.put("anno_type", TYPE.INTEGER);
			columnTypes.put("begin_pos", TYPE.BLOB);
			columnTypes.put("end_pos", TYPE.BLOB);
			columnTypes.put("device_name", TYPE.TEXT);
			columnTypes.put("memo", TYPE.TEXT);
			columnTypes.put("page_number", TYPE.INTEGER);
			columnTypes.put("created", TYPE.INTEGER);
			columnTypes.put("updated", TYPE.INTEGER);
			columnTypes.put("sync_status", TYPE.TEXT);
			columnTypes.put("to_be_posted", TYPE.TEXT);
			columnTypes.put("bookpath", TYPE.TEXT);
		}

		/**
		 * Returns the map itself, not a copy.
		 */
		static Map<String, Enum<TYPE>> getColumnTypes() {
			return columnTypes;
		}

		public static enum TYPE {
			INTEGER, TEXT, BLOB
		}
	}

	public static class Util {
		/**
		 * Returns null for a null name or any name not in the table. Keys are matched exactly, so
		 * "Memo" gives null while "memo" gives TEXT.
		 */
		public static Enum<Columns.TYPE> getType(String columnName) {
			if ((columnName != null) && (Columns.getColumnTypes().containsKey(columnName))) {
				return Columns.getColumnTypes().get(columnName);
			}

			return null;
		}
	}

	public static Uri getURI(boolean do_sync) {
		final Uri.Builder builder = createCommonBuilder();

		if (do_sync) {
			builder.appendQueryParameter("request_sync", "true");
		} else {
			builder.appendQueryParameter("request_sync", "false");
		}

		return builder.build();
	}

	/**
	 * A non-empty path gives annotations/filepath/<path>. appendPath encodes the segment, so a
	 * path containing slashes stays one segment for the "*" pattern. A null or empty path falls
	 * back to the whole-table URI.
	 */
	public static Uri getURI(final String filepath, boolean do_sync) {
		if (filepath != null && filepath.length() > 0) {
			final Uri.Builder builder = createFilepathBuilder();
			builder.appendPath(filepath);

			if (do_sync) {
				builder.appendQueryParameter("request_sync", "true");
			} else {
				builder.appendQueryParameter("request_sync", "false");
			}

			return builder.build();
		} else {
			return getURI(do_sync);
		}
	}

	/**
	 * Only positive ids get annotations/id/<id>. An id of 0 or below falls back to the whole-table
	 * URI, so it matches code 0 rather than 2.
	 */
	public static Uri getURI(final int id, boolean do_sync) {
		if (id > 0) {
			final Uri.Builder builder = createIdBuilder();
			builder.appendPath(String.valueOf(id));

			if (do_sync) {
				builder.appendQueryParameter("request_sync", "true");
			} else {
				builder.appendQueryParameter("request_sync", "false");
			}

			return builder.build();
		} else {
			return getURI(do_sync);
		}
	}

	/**
	 * Each call returns a fresh builder, so appending to it never changes another URI.
	 */
	private static Uri.Builder createCommonBuilder() {
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("com.draratro.drbd.mobile.reader.librarycode.db.annotationsdb");
		builder.path("annotations");
		return builder;
	}

	private static Uri.Builder createFilepathBuilder() {
		final Uri.Builder builder = createCommonBuilder();
		builder.appendPath("filepath");
		return builder;
	}

	private static Uri.Builder createIdBuilder() {
		final Uri.Builder builder = createCommonBuilder();
		builder.appendPath("id");
		return builder;
	}

	public final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Codes: 0 for the table, 1 for one path segment after filepath, 2 for digits after id
		// ("#" accepts digits only). Any other URI gives NO_MATCH.
		uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.annotationsdb", "annotations", 0);
		uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.annotationsdb", "annotations/filepath/*",
				1);
		uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.annotationsdb", "annotations/id/#",
				2);
	}
}
