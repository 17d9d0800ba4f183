/*
 * Contract for a highlight that spans a start and an end location and carries an id, a title and a
 * comment. Highlights compare with one another and can dump their state under a given tag.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces;

public interface IHighlightModel extends Comparable<IHighlightModel> {
    void debugDump(String tag);

    String getComment();

    String getId();

    ILocationModel getLocationEnd();

    ILocationModel getLocationStart();

    String getTitle();

    void setComment(String comment);

    void setId(String id);

    void setLocationEnd(ILocationModel location);

    void setLocationStart(ILocationModel location);

    void setTitle(String title);
}
