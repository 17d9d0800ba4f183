/*
 * Snapshots per-book reading state from a cursor row so it can be written back onto a Book. The
 * constructor reads the columns, and findByPath picks the entry whose external storage path ends
 * with a given path. recoverToBook copies the fields over and saves the book through
 * BookDbOperation.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;

/**
 * Range lint is suppressed because getColumnIndex results are passed straight to the getters.
 */
@SuppressLint("Range")
public class RecoveryBook {

	public String			extStorage;
	public byte[]			currentPos;
	public byte[]			networkPos;
	public boolean		favourite;
	public int			userPrefs;
	public String			bookState;
	public byte[]			lastImageP;
	public byte[]			lastImageL;
	public byte[]	mediaStatus;
	
	public RecoveryBook(Cursor curser) {
		
		// Any failure, such as a missing column, is logged. The fields not yet read keep their
		// Java defaults (null, false or 0).
		try {
			curser.getString(curser.getColumnIndex("bookid"));
			currentPos = curser.getBlob(curser.getColumnIndex("currentpos"));
			networkPos = curser.getBlob(curser.getColumnIndex("networkpos"));
			extStorage = curser.getString(curser.getColumnIndex("extstorage"));
			// favourite is true only when the stored text is exactly "1".
			favourite = curser.getString(curser.getColumnIndex("favourite")).equals("1");
			userPrefs = curser.getInt(curser.getColumnIndex("user_prefs"));
			bookState = curser.getString(curser.getColumnIndex("bookstate"));
			lastImageP = curser.getBlob(curser.getColumnIndex("last_image_p"));
			lastImageL = curser.getBlob(curser.getColumnIndex("last_image_l"));
			mediaStatus = curser.getBlob(curser.getColumnIndex("media_status"));
		} catch (Exception e) {
			LogAdapter.error("RecoveryBook", "Book object constructor!", e);
		}
	}

	public static RecoveryBook findByPath(ArrayList<RecoveryBook> recoveryBooks, String path) {
		
		// Returns the first match in list order, or null when nothing matches or the list is
		// empty.
		for (RecoveryBook recoveryBook : recoveryBooks) {
			if (recoveryBook.extStorage.endsWith(path))
				return recoveryBook;
		}
		return null;
	}

	public static void recoverToBook(Book book, RecoveryBook recoveryBook) {

		book.setCurrent_pos(recoveryBook.currentPos);
		book.setNetwork_pos(recoveryBook.networkPos);
		book.setIs_favourite(recoveryBook.favourite);
		book.setUserPrefs(recoveryBook.userPrefs);
		book.setBook_state(recoveryBook.bookState);
		book.setLastImagePath_l(recoveryBook.lastImageL);
		book.setLastImagePath_p(recoveryBook.lastImageP);
		book.setMediaStatus(recoveryBook.mediaStatus);
		
		BookDbOperation.getInstance().update(book, false);
	}
	
	
}
