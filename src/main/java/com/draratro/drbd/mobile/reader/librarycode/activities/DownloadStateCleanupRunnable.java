/*
 * Runs as a background task that clears the download-in-progress state of books in the local
 * database. It first asks the reader service for the books it still reports and passes that result
 * to the database update. Any failure is logged and does not propagate, so run() always returns
 * normally.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.util.ArrayList;
import java.util.HashMap;

	/**
	 * Clears the download-in-progress state of books in the db,
	 * skipping the books the reader service still reports.
	 */
	
	class DownloadStateCleanupRunnable implements Runnable {

	
	@Override	
	public void run()
	{
			LogAdapter.verbose("HomeActivity", "run()");
			try {
				// Starts as an empty list, so when the service returns no map the database update
				// still receives a non-null list.
				ArrayList books = new ArrayList<>();
				LogAdapter.verbose("HomeActivity", "Cleaning up database of downloading in queue books");
				try {
					// Ask the reader service which books are still being downloaded
					HashMap map = ReaderServiceBinding.getInstance().requestService(16, null);
					
					if (map != null) {
						// Reads the entry under the same code used for the request. The list
						// becomes null if the map has no such entry, and a value that is not an
						// ArrayList throws ClassCastException, which the catch below logs.
						books = (ArrayList) map.get(16);
						if (books != null) {
							LogAdapter.verbose("HomeActivity", " -- Found " + books.size()
									+ " books to skip cleaning as per ReaderServiceBinding.");
						} else {
							LogAdapter.verbose("HomeActivity", " -- Found (null = no) books to skip cleaning as per ReaderServiceBinding.");
						}
					} else {
						LogAdapter.verbose("HomeActivity", " -- Cleaning all books... ReaderServiceBinding returned null for dowload in progress.");
					}
					// Runs in all three cases, with the service's list, null or the empty list.
					BookDbOperation.getInstance().updateBooksInProgrssState(books);
				} catch (Exception error) {
					// If the service call throws, the database update is skipped.
					LogAdapter.error("HomeActivity", "doInBackground", error);
				}
			} catch (Exception error) {
				LogAdapter.error("HomeActivity", "doInBackground", error);
			}
	}

	public DownloadStateCleanupRunnable() {}
	}
