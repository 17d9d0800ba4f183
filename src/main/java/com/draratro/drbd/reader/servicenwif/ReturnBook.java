/*
 * Plain holder for a loan id, a book id, a data string, an Android Context and a Handler, all
 * public fields that start as null, each with a getter and setter; the loan id pair is spelled
 * getLoanid and setLoanid.
 */
package com.draratro.drbd.reader.servicenwif;

import android.content.Context;
import android.os.Handler;

public class ReturnBook{
	public String loanId = null;
	public String bookId = null;
	public String data = null;

	public Context context = null;
	public Handler handler = null;

	

	// Getters
	public String getBookId() {
		return bookId;
	}

	public Context getContext() {
		return context;
	}

	public String getData() {
		return data;
	}

	public Handler getHandler() {
		return handler;
	}

	public String getLoanid() {
		return loanId;
	}

	// Setters
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setLoanid(String loanId) {
		this.loanId = loanId;
	}

}
