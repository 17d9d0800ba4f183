package com.draratro.drbd.epubreader2;

/**
 * A range of pages: the first and last spine index and the points within them.
 */
public interface IEpubViewRange {
    int getEndIndex();

    /**
     * A point is a position within the spine item of the matching index.
     */
    int getEndPoint();

    int getStartIndex();

    int getStartPoint();
}
