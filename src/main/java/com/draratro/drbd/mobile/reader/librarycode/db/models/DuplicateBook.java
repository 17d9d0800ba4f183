/*
 * Models one duplicate-book record of sonyid, path and storage_id, read from a database cursor or
 * built from values and written back through serializeValues under the same three column names.
 * delete() resolves the record's path with getMountPath, removes that file and its thumbnails,
 * passes the same path to FileRemover, and then asks BookDbOperation to drop this record. The
 * record therefore leaves the table only after both removals have been attempted.
 */
package com.draratro.drbd.mobile.reader.librarycode.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.library.ThumbnailCache;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;

import app.mtp.FileRemover;

import app.storage.ContentFileManager;

public class DuplicateBook {
	public String sonyId;
	/**
	 * Final, so it has no setter; the no-argument constructor fixes it at 0.
	 */
	public final int storageId;
	public String path;
	private static final String TAG_NAME = "DuplicateBook";

	public DuplicateBook() {
		sonyId = null;
		path = null;
		storageId = 0;
	}

	public DuplicateBook(String sonyId, String path, int storageId) {
		this.sonyId = sonyId;
		this.path = path;
		this.storageId = storageId;
	}

	/**
	 * Reads the current row only, so the cursor must be positioned on a row and its projection
	 * must include all three columns.
	 */
	public DuplicateBook(Cursor cursor) {
		final int colSonyId = cursor
				.getColumnIndex("sonyid");
		final int colPath = cursor.getColumnIndex("path");
		final int colStorageId = cursor
				.getColumnIndex("storage_id");
		final String sonyId = cursor.getString(colSonyId);
		final String path = cursor.getString(colPath);
		final int storageId = cursor.getInt(colStorageId);
		this.sonyId = sonyId;
		this.path = path;
		this.storageId = storageId;
	}

	private void delete_file(Context context) {
		LogAdapter.verbose(TAG_NAME, "delete_file()");

		String path = getMountPath(context);
		ContentFileManager.deleteFile(path);

		ThumbnailCache tncache = ThumbnailCache.getInstance();
		tncache.deleteThumbnails(context, path, false);
	}

	private void delete_fromDuplicateBookDB() {
		LogAdapter.verbose(TAG_NAME, "delete_fromDuplicateBookDB()");

		BookDbOperation.getInstance().removeDuplicateBook(this);
	}

	private void delete_fromMTP(Context context) {
		LogAdapter.verbose(TAG_NAME, "delete_fromMTP()");

		String path = getMountPath(context);
		FileRemover.remove(context, path);
	}

	public void delete() {
		LogAdapter.verbose(TAG_NAME, "delete()");

		Context context = ClientConfigMgr.getAppContext();
		delete_file(context);
		delete_fromMTP(context);
		delete_fromDuplicateBookDB();
	}

	public String getSonyid() {
		return sonyId;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Paths starting with "Reader/" are relative and are resolved against storageId by
	 * ContentFileManager; any other path is returned unchanged. The path must be non-null, because
	 * calling startsWith on null throws.
	 */
	public String getMountPath(Context context) {
		String mountPath;
		if (getPath().startsWith("Reader/")) {
			mountPath = ContentFileManager.getMountPath(context, storageId,
					getPath());
		} else {
			mountPath = getPath();
		}
		return mountPath;
	}

	public void setSonyid(String sonyId) {
		this.sonyId = sonyId;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void serializeValues(ContentValues dupValues) {
		dupValues.put("sonyid", sonyId);
		dupValues.put("path", path);
		dupValues
				.put("storage_id", storageId);
	}

	/**
	 * moveToFirst rewinds the cursor, so its earlier position does not matter, and a null or empty
	 * cursor gives an empty list. The cursor is left open and positioned past its last row.
	 */
	public static ArrayList<DuplicateBook> getListFromCursor(Cursor cursor) {
		ArrayList<DuplicateBook> bookList = new ArrayList<DuplicateBook>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					DuplicateBook book = new DuplicateBook(cursor);
					bookList.add(book);
				} while (cursor.moveToNext());
			}
		}
		return bookList;
	}

	@Override
	public String toString() {
		StringBuilder bookInfo = new StringBuilder();
		bookInfo.append("SonyId(").append(sonyId).append(") ");
		bookInfo.append("path(").append(path).append(")");
		return bookInfo.toString();
	}
}
