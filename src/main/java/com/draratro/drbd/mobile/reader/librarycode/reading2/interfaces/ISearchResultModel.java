/*
 * Contract for one search hit: the matched text, its page number, and its start and end locations.
 * Results are comparable to one another.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces;

public interface ISearchResultModel extends Comparable<ISearchResultModel> {
    ILocationModel getLocationEnd();

    ILocationModel getLocationStart();

    String getMatchedText();

    int getPageNumber();
}
