package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;

/**
 * Client side interface for handling markups and bookmarks
 */
public class BookmarksIf {

	public int opcode;

	public Book book;
	public Annotation annotation;
	public String lastSyncTime;

	/**
	 * Starts at 1, not 0.
	 */
	public int markupIndex = 1;
	public AnnotationDbOperation annotationDbOperation;
	/**
	 * Null unless set; callers must check before use.
	 */
	public ICloudSyncErrorHandler markupSyncErrorHandler = null;
	
	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	/**
	 * Returns the last sync timestamp. Timestamp required for cloud
	 * synchronization.
	 * 
	 * @return a timestamp
	 */
	public String getLast_sync_time() {
		return this.lastSyncTime;
	}

	/**
	 * Sets the last sync time.
	 * 
	 * @param last
	 */
	public void setLast_sync_time(String last) {
		this.lastSyncTime = last;
	}

	/**
	 * Returns the DB operation performed.
	 * 
	 * @return an integer indicating the type of the DB operation
	 */
	public int getOpcode() {
		return opcode;
	}

	/**
	 * Sets the DB operation to be performed.
	 * 
	 * @param opcode
	 */
	public void setOpcode(int opcode) {
		this.opcode = opcode;
	}

	/**
	 * Returns the annotation model object to be manipulated.
	 * 
	 * @return a markup
	 */
	public Annotation getAnn() {
		return annotation;
	}

	/**
	 * Sets the annotation model object to be manipulated.
	 * 
	 * @param ann
	 */
	public void setAnn(Annotation ann) {
		this.annotation = ann;
	}

	public void setMarkupSyncErrorHandler(ICloudSyncErrorHandler errHandler) {
		this.markupSyncErrorHandler = errHandler;
	}

	public ICloudSyncErrorHandler getMarkupSyncErrorHandler() {
		return markupSyncErrorHandler;
	}

	public int getMarkupindex() {
		return markupIndex;
	}

	public void setMarkupindex(int markupIndex) {
		this.markupIndex = markupIndex;
	}

	public AnnotationDbOperation getmAnnotationDbOperation() {
		return annotationDbOperation;
	}

	public void setmAnnotationDbOperation(AnnotationDbOperation databaseClient) {
		this.annotationDbOperation = databaseClient;
	}

}
