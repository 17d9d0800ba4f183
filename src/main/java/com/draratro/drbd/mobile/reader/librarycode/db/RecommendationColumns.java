/*
 * Lists the recommendation table's column names: the BaseColumns _ID first, then the rest in the
 * same order and spelling that Recommendation uses in serializeValues and its cursor constructor.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Database defines for Recommendations<br>
 * Interface class for sharing these constants
 */
public class RecommendationColumns implements BaseColumns {

	public static final String[] columns;

	static {
		Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db.recommendations/recommendations");
		Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db.recommendations/search");

		// These names must stay in step with Recommendation, which reads and writes each column by
		// its literal string.
		columns = new String[] { _ID,
			"link_href",
			"link_webpreview_href",
			"entry_title",
			"enhanced_content",
			"category_term",
			"productID",
			"productType",
			"creator_name",
			"media_url",
			"frontcover",
			"book_file_size",
			"publisher",
			"book_type",
			"book_short_description",
			"all_creators_name",
			"all_awards",
		};
	}
}
