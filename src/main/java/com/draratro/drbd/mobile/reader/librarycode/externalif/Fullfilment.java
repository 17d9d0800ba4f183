/*
 * Holds a single Book in a public field that callers can read or replace directly or through the
 * getter and setter.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;

public class Fullfilment {

	public Book						book;
				   
	
	public Fullfilment(Book book)
	{
		this.book = book;
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}
	

}
