package com.draratro.drbd.epubreader2;

/**
 * A bookmark: one point in the book, with the text at that point.
 */
public interface IEpubBookmark extends IEpubMarkup {
}
