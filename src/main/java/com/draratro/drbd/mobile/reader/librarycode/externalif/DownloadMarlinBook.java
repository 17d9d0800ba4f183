/*
 * Groups a download URL, its Book and an integer type, which start as an empty string, null and 0.
 * Each getter and setter reads or writes one of the public fields directly.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;

/**
 * Data holder for Drbd Marlin download processor
 */
public class DownloadMarlinBook {

	public String downloadUrl = "";
	public Book downloadBook = null;
	public int downloadType = 0;

	public Book getDownload_book() {
		return downloadBook;
	}

	public void setDownload_book(Book download_book) {
		this.downloadBook = download_book;
	}

	public int getDownload_type() {
		return downloadType;
	}

	public void setDownload_type(int download_type) {
		this.downloadType = download_type;
	}

	public String getDownload_url() {
		return downloadUrl;
	}

	public void setDownload_url(String download_url) {
		this.downloadUrl = download_url;
	}
}
