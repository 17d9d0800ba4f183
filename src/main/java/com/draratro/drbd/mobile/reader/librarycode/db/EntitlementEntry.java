/*
 * Pairs a fixed book reference with a success flag that starts false and can be changed later.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

public class EntitlementEntry {

    public final Book book;
    public boolean success = false;

    public EntitlementEntry(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
