/*
 * Contract for a bookmark: an id, a title, a comment and one location, each with a getter and a
 * setter; bookmarks are comparable to one another for ordering.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces;

public interface IBookmarkModel extends Comparable<IBookmarkModel> {
    String getComment();

    String getId();

    ILocationModel getLocation();

    String getTitle();

    void setComment(String comment);

    void setId(String id);

    void setLocation(ILocationModel location);

    void setTitle(String title);
}
