/*
 * Layout parameters for a page: width, height, DPI and font scale, all as ints.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces;

public interface IPageLayoutModel {
    int getDPI();

    int getFontScale();

    int getHeight();

    int getWidth();
}
