/*
 * Describes the per-book settings provider, which is built on a column-type table and bookSettings
 * URIs with a matching UriMatcher. The Util helpers read values from the current row of a cursor,
 * chiefly the user_prefs int. That int packs four pairs of bits: 0x40/0x80, 0x400/0x800, 0x10/0x20
 * and 0x100/0x200. The getters decode one pair each, and getUserPrefDefaults builds a starting
 * value from screen orientation. addNewUserPrefs copies each pair that one value has chosen into
 * another value.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class BooksDbPVContentDescriptor {

	public static class Columns {
		/**
		 * Column name to storage type, filled once by the static block below.
		 */
		private static final Map<String, Enum<TYPE>> columnTypes = new HashMap<String, Enum<TYPE>>();
		static {
			columnTypes.put("_id", TYPE.INTEGER);
			columnTypes.put("title", TYPE.TEXT);
			columnTypes.put("sort_title", TYPE.TEXT);
			columnTypes.put("author", TYPE.TEXT);
			columnTypes.put("sort_author", TYPE.TEXT);
			columnTypes.put("created", TYPE.INTEGER);
			columnTypes.put("modified", TYPE.INTEGER);
			columnTypes.put("bookid", TYPE.TEXT);
			columnTypes.put("currentpos", TYPE.BLOB);
			columnTypes.put("readlevel", TYPE.INTEGER);
			columnTypes.put("shortdesc", TYPE.TEXT);
			columnTypes.put("bookstate", TYPE.TEXT);
			columnTypes.put("contenturl", TYPE.TEXT);
			columnTypes.put("thumbnailurl", TYPE.TEXT);
			columnTypes.put("webdetail", TYPE.TEXT);
			columnTypes.put("networkpos", TYPE.BLOB);
			columnTypes.put("extstorage", TYPE.TEXT);
			columnTypes.put("entitlementbookid", TYPE.TEXT);
			columnTypes.put("purchasetime", TYPE.TEXT);
			columnTypes.put("readingtime", TYPE.INTEGER);
			columnTypes.put("favourite", TYPE.TEXT);
			columnTypes.put("markup_synctime", TYPE.TEXT);
			columnTypes.put("purchasedcontent", TYPE.TEXT);
			columnTypes.put("filesize", TYPE.TEXT);
			columnTypes.put("user_prefs", TYPE.INTEGER);
			columnTypes.put("book_type", TYPE.TEXT);
			columnTypes.put("sync_id", TYPE.TEXT);
			columnTypes.put("format", TYPE.TEXT);
			columnTypes.put("content_owner", TYPE.TEXT);
			columnTypes.put("epubversion", TYPE.TEXT);
			columnTypes.put("sonypublicationNameID", TYPE.TEXT);
			columnTypes.put("prismpublicationName", TYPE.TEXT);
			columnTypes.put("publisher", TYPE.TEXT);
			columnTypes.put("sony_episodeSortKey", TYPE.TEXT);
			columnTypes.put("title_sorter", TYPE.TEXT);
			columnTypes.put("author_sorter", TYPE.TEXT);
			columnTypes.put("publication_sorter", TYPE.TEXT);
			columnTypes.put("language", TYPE.TEXT);
			columnTypes.put("genre", TYPE.TEXT);
			columnTypes.put("genre_sorter", TYPE.TEXT);
			columnTypes.put("authors_all", TYPE.TEXT);
			columnTypes.put("authors_all_sorter", TYPE.TEXT);
			columnTypes.put("last_image_p", TYPE.TEXT);
			columnTypes.put("last_image_l", TYPE.TEXT);
			columnTypes.put("media_status", TYPE.TEXT);
		}

		static Map<String, Enum<TYPE>> getColumnTypes() {
			return columnTypes;
		}

		public static enum TYPE {
			INTEGER, TEXT, BLOB
		}
	}

	public static class Util {
		/**
		 * Returns null for a null name or a name missing from the table; matching is exact and
		 * case-sensitive.
		 */
		public static Enum<Columns.TYPE> getType(String columnName) {
			if ((columnName != null) && (Columns.getColumnTypes().containsKey(columnName))) {
				return Columns.getColumnTypes().get(columnName);
			}

			return null;
		}

		/**
		 * The cursor must already be on a row. Bit 0x40 gives 1, otherwise 0x80 gives 2, otherwise
		 * 0; when both bits are set, as in 0xC0, the result is 1. A null cursor, a missing column
		 * (index -1) or any exception from the read leaves 0.
		 */
		public static int getPageViewLandscape(Cursor cursor) {
			int retval = 0;
			try {
				if (cursor != null) {
					int user_prefs = cursor.getInt(cursor.getColumnIndex("user_prefs"));
					if ((user_prefs & 0x40) != 0) {
						retval = 1;
					} else if ((user_prefs & 0x80) != 0) {
						retval = 2;
					}
				}
			} catch (final Exception e) {

			}

			return retval;
		}

		/**
		 * Same scheme on bits 0x400 and 0x800. For example, user_prefs 1360 has 0x400 set and
		 * returns 1.
		 */
		public static int getPageViewPortrait(Cursor cursor) {
			int retval = 0;
			try {
				if (cursor != null) {
					int user_prefs = cursor.getInt(cursor.getColumnIndex("user_prefs"));
					if ((user_prefs & 0x400) != 0) {
						retval = 1;
					} else if ((user_prefs & 0x800) != 0) {
						retval = 2;
					}
				}
			} catch (final Exception e) {

			}

			return retval;
		}

		/**
		 * Returns null when neither 0x10 nor 0x20 is set, so callers can tell "no choice stored"
		 * apart from a choice.
		 */
		public static String getPageFlow(Cursor cursor) {
			String retval = null;
			try {
				if (cursor != null) {
					int user_prefs = cursor.getInt(cursor.getColumnIndex("user_prefs"));
					if ((user_prefs & 0x10) != 0) {
						retval = "ltor";
					} else if ((user_prefs & 0x20) != 0) {
						retval = "rtol";
					}
				}
			} catch (final Exception e) {

			}

			return retval;
		}

		/**
		 * Bit 0x100 gives "true" and bit 0x200 gives "false"; 0x100 wins when both are set, and
		 * null means neither bit is set.
		 */
		public static String getPageShift(Cursor cursor) {
			String retval = null;
			try {
				if (cursor != null) {
					int user_prefs = cursor.getInt(cursor.getColumnIndex("user_prefs"));
					if ((user_prefs & 0x100) != 0) {
						retval = "true";
					} else if ((user_prefs & 0x200) != 0) {
						retval = "false";
					}
				}
			} catch (final Exception e) {

			}

			return retval;
		}

		/**
		 * Returns false only when the modified column reads above zero. A value of 0, a null
		 * cursor or a failed read all mean the defaults are used.
		 */
		public static boolean useDefaultPageSettings(Cursor cursor) {
			boolean retval = true;
			try {
				if (cursor != null) {
					if (0 < cursor.getLong(cursor.getColumnIndex("modified"))) {
						retval = false;
					}
				}
			} catch (final Exception e) {

			}

			return retval;
		}

		/**
		 * Decodes up to the last zero byte. For example, bytes {0x61, 0x62, 0, 0x63} stop at index
		 * 2 and give "ab". With no zero byte the whole array is used, and null or empty input
		 * returns "".
		 */
		public static String getPositionString(byte[] blobvalue){
			String retval = null;
			if ((null != blobvalue) && (0 < blobvalue.length)) {
				// Cut the string at the last zero byte, if any.
				int i = blobvalue.length - 1;
				for (; i >= 0; i--) {
					if (0 == blobvalue[i]) {
						break;
					}
				}
				if (i < 0) {
					i = blobvalue.length;
				}
				try {
					// UTF-8 is a charset every Java platform must provide; if the catch ever ran,
					// retval would stay null and become "" below.
					retval = new String(blobvalue, 0, i, "UTF-8");
				} catch (final UnsupportedEncodingException e) {
				
				}
			}
			if (null == retval) {
				retval = "";
			}
			
			return retval;
		}
		
		public static class Book {
			/**
			 * A null context throws NullPointerException, which is caught, so the orientation
			 * stays portrait. Any orientation other than portrait or landscape gives 0. Portrait
			 * gives 1360, which is 0x400|0x100|0x40|0x10. Landscape gives 1424, which is
			 * 0x400|0x100|0x80|0x10, so the two differ only in the pair that getPageViewLandscape
			 * reads.
			 */
			public static int getUserPrefDefaults(Context context) {
				int defaultPrefs = 0;
				int orientation = Configuration.ORIENTATION_PORTRAIT;

		        try {
		            orientation = context.getResources().getConfiguration().orientation;
		        } catch (final NullPointerException ne) {

		        }
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					defaultPrefs = 1360;
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					defaultPrefs = 1424;
				}
				return defaultPrefs;
			}
		}
		
		/**
		 * Starts from prefs and, for each pair where user_prefs has a bit set, clears the other
		 * bit of that pair and sets this one. Pairs with neither bit set, and all bits outside the
		 * four pairs, keep their value from prefs. For example, user_prefs 0x80 with prefs 1360
		 * clears 0x40 and sets 0x80, giving 1424.
		 */
		public static int addNewUserPrefs(int user_prefs, int prefs){
			int tprefs = prefs;
			
			if ((user_prefs & 0x40)!=0){
				tprefs = tprefs & (~0x80);
				tprefs |= 0x40;
			} else if ((user_prefs & 0x80)!=0){
				tprefs = tprefs & (~0x40);
				tprefs |= 0x80;
			} 
			
			if ((user_prefs & 0x400)!=0){
				tprefs = tprefs & (~0x800);
				tprefs |= 0x400;
			} else if ((user_prefs & 0x800)!=0){
				tprefs = tprefs & (~0x400);
				tprefs |= 0x800;
			} 
			
			if ((user_prefs & 0x10)!=0){
				tprefs = tprefs & (~0x20);
				tprefs |= 0x10;
			} else if ((user_prefs & 0x20)!=0){
				tprefs = tprefs & (~0x10);
				tprefs |= 0x20;
			}

			// This pair tests 0x200 before 0x100, so when user_prefs has both bits set the result
			// keeps 0x200; the pairs above favour their lower bit.
			if ((user_prefs & 0x200)!=0){
				tprefs = tprefs & (~0x100);
				tprefs |= 0x200;
			} else if ((user_prefs & 0x100)!=0){
				tprefs = tprefs & (~0x200);
				tprefs |= 0x100;
			}
			
			return tprefs;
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
	 * The string id is placed in the filepath segment, giving bookSettings/filepath/<id>. A null
	 * or empty id falls back to the table URI.
	 */
	public static Uri getURI(final String id, boolean do_sync) {
		if (id != null && id.length() > 0) {
			final Uri.Builder builder = createFilepathBuilder();
			builder.appendPath(id);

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
	 * Only positive ids use bookSettings/id/<id>, which matches the "#" pattern; 0 and negative
	 * ids fall back to the table URI.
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

	private static Uri.Builder createCommonBuilder() {
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("com.draratro.drbd.mobile.reader.librarycode.db.bookspv");
		builder.path("bookSettings");
		return builder;
	}

	private static Uri.Builder createFilepathBuilder() {
		Uri.Builder builder = createCommonBuilder();
		builder.appendPath("filepath");
		return builder;
	}
	
	private static Uri.Builder createIdBuilder() {
		Uri.Builder builder = createCommonBuilder();
		builder.appendPath("id");
		return builder;
	}

	public final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Codes 0, 1 and 2 correspond to the URIs from getURI(boolean), getURI(String, boolean)
		// and getURI(int, boolean); anything else gives NO_MATCH.
		uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.bookspv", "bookSettings", 0);
		uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.bookspv", "bookSettings/filepath/*", 1);
		uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.bookspv", "bookSettings/id/#", 2);
	}


}
