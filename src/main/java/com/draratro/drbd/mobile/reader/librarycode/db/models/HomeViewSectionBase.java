/*
 * Holds the single collection flag that subclasses inherit; it is false unless a constructor or
 * setIsCollection sets it.
 */
package com.draratro.drbd.mobile.reader.librarycode.db.models;

public class HomeViewSectionBase {

    public boolean collection = false;

    public HomeViewSectionBase() {
        super();
    }

    public HomeViewSectionBase(boolean isCollection) {
        this.collection = isCollection;
    }

    public boolean isCollection() {
        return collection;
    }

    public void setIsCollection(boolean isCollection) {
        this.collection = isCollection;
    }
}
