/*
 * Contract for a position in a book: an intrinsic page, a position within that page, a serialized
 * byte form, and a copy.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces;

public interface ILocationModel {
    ILocationModel createCopy();

    int getIntrinsicPage();

    double getPagePosition();

    byte[] getSerialized();
}
