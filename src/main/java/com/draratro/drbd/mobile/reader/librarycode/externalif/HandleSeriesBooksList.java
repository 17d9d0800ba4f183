/*
 * Builds the set of publication-name IDs that have at least one purchased, shown book in the local
 * database, and passes it to the caller's callback. The constructor takes the callback from the
 * task object and then runs the scan immediately. Any exception during the scan gives the callback
 * an empty set instead.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.HashSet;

public class HandleSeriesBooksList {
	/**
	 * Stays null unless the task object is a taskReqObj, in which case no result is delivered at
	 * all.
	 */
	public taskReqObj callback = null;

	public HandleSeriesBooksList(ExternalTask task) {
        LogAdapter.verbose("HandleSeriesBooksList", "HandleSeriesBooksList");

		Object obj = task.getObj();

		if (obj instanceof taskReqObj) {
            callback = (taskReqObj) obj;
        }

		// On failure the callback receives an empty set.
		try {
			processSeriesBooksList();
			LogAdapter.verbose("HandleSeriesBooksList", "execute finish: ");
		} catch (Exception e) {
			// Exceptions from the scan are caught here. For example, a null purchasedcontent or
			// bookstate value throws on equals, and the callback then receives an empty set.
			LogAdapter.verbose("HandleSeriesBooksList", "execute failed: " + e);
			if (callback != null) {
				callback.onProcessComplete(new HashSet<String>());
			}
		}

	}

	// this method is used to convert the set of purchased books under a
	// publicationID group
	@SuppressLint("Range")
	private void processSeriesBooksList() {
		HashSet<String> oSet = new HashSet<String>();

		// The query keeps rows with purchasedcontent '1' and displaystatus other than '0'. The
		// loop below then filters further by book state.
		String query = "SELECT " + "sonypublicationNameID" + ", " + "purchasedcontent" + ", " + "bookstate" +
                " FROM books WHERE " + "purchasedcontent" + " = '1' AND "
                + "displaystatus" + " != '0'";

        Cursor booksCursor = BookDbOperation.getInstance().getBookListCursor(query, null);

		try {
		while (booksCursor.moveToNext()) {

			String publicationNameID = booksCursor.getString(booksCursor
					.getColumnIndex("sonypublicationNameID"));

			String isPurchased = booksCursor.getString(booksCursor
					.getColumnIndex("purchasedcontent"));

			String bookState = booksCursor.getString(booksCursor
					.getColumnIndex("bookstate"));

			// Books whose state is "hidden", "unpurchased" or "free" are left out even though they
			// passed the query.
			if (isPurchased.equals("1") && !bookState.equals("hidden")
					&& !bookState.equals("unpurchased")
					&& !bookState.equals("free")) {

				// Because this is a HashSet, several books in one publication group add a single
				// ID.
				oSet.add(publicationNameID);

			}

		}
		} finally {
			if (booksCursor != null) {
				booksCursor.close();
			}
		}
		// The cursor is closed after the scan.
		if(callback!=null){
			// Called with the set, which may be empty when no rows match.
			callback.onProcessComplete(oSet);
		}

	}

}
