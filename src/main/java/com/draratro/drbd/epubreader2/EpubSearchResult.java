package com.draratro.drbd.epubreader2;

import org.json.JSONObject;

/**
 * A search result read from the JSON object the viewer reports, under the keys the reader hands
 * back to it in setSearchResult.
 */
public class EpubSearchResult implements IEpubSearchResult {
    private final String mSearchKeyword;
    private final String mTextBefore;
    private final String mTextAfter;
    private final String mStartCfiString;
    private final String mEndCfiString;
    private final int mSpineIndex;
    private final int mNodeIndex;
    private final int mStartNodeIndex;
    private final int mEndNodeIndex;
    private final int mStartOffset;
    private final int mEndOffset;

    /**
     * optString gives an empty string for a missing key; optInt gives the default for a missing or
     * non-numeric value.
     */
    private EpubSearchResult(JSONObject json) {
        mSearchKeyword = json.optString("searchKey");
        mTextBefore = json.optString("prevText");
        mTextAfter = json.optString("nextText");
        mStartCfiString = json.optString("startCfi");
        mEndCfiString = json.optString("endCfi");
        // -1 marks an index or offset the viewer did not report; the index getters pass it on
        // unchanged.
        mSpineIndex = json.optInt("spineIndex", -1);
        mNodeIndex = json.optInt("nodeIndex", -1);
        mStartNodeIndex = json.optInt("startNodeIndex", -1);
        mEndNodeIndex = json.optInt("endNodeIndex", -1);
        mStartOffset = json.optInt("startOffset", -1);
        mEndOffset = json.optInt("endOffset", -1);
    }

    public static EpubSearchResult newInstance(JSONObject json) {
        // A null object still yields a result, holding empty strings and -1 everywhere instead of
        // failing.
        return new EpubSearchResult(json != null ? json : new JSONObject());
    }

    @Override
    public String getEndCfiString() {
        return mEndCfiString;
    }

    @Override
    public int getEndNodeIndex() {
        return mEndNodeIndex;
    }

    @Override
    public int getEndOffset() {
        return mEndOffset;
    }

    @Override
    public int getNodeIndex() {
        return mNodeIndex;
    }

    @Override
    public String getSearchKeyword() {
        return mSearchKeyword;
    }

    @Override
    public int getSpineIndex() {
        return mSpineIndex;
    }

    @Override
    public String getStartCfiString() {
        return mStartCfiString;
    }

    @Override
    public int getStartNodeIndex() {
        return mStartNodeIndex;
    }

    @Override
    public int getStartOffset() {
        return mStartOffset;
    }

    @Override
    public String getTextAfter() {
        return mTextAfter;
    }

    @Override
    public String getTextBefore() {
        return mTextBefore;
    }

    @Override
    public String toString() {
        return "[" + mSearchKeyword + ", " + mStartCfiString + ", " + mEndCfiString + "]";
    }
}
