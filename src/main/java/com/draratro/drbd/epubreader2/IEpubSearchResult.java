package com.draratro.drbd.epubreader2;

/**
 * One place where the searched text was found, with the text around it.
 */
public interface IEpubSearchResult {
    String getEndCfiString();

    int getEndNodeIndex();

    int getEndOffset();

    int getNodeIndex();

    String getSearchKeyword();

    /**
     * -1 when the viewer did not report it, as EpubSearchResult reads it.
     */
    int getSpineIndex();

    String getStartCfiString();

    int getStartNodeIndex();

    int getStartOffset();

    String getTextAfter();

    String getTextBefore();
}
