package com.draratro.drbd.mobile.reader.librarycode.db;

import android.provider.BaseColumns;

/**
 * Columns of the newpublications and freebooks tables, as RSItemDbHelper creates them.
 */
public class RSItemColumns implements BaseColumns {

    /**
     * Both tables must have every name listed; a query projecting this array fails on a missing
     * column. _ID is at index 0. The trailing comma adds no empty entry.
     */
    public static final String[] columns = new String[] { _ID,
        "orderKey",
        "lastUpdateTm",
        "detailURL",
        "sampleURL",
        "mainURL",
        "authorNms",
        "aid",
        "paidVersionAid",
        "contentsNm",
        "fileSize",
        "pageCount",
        "priceIncludeTax",
        "promotionEndTm",
        "applyPriceIncludeTax",
        "publisherNm",
        "rsThumbnail",
        "thumbnailImg",
        "titleId",
        "titleIndex",
        "titleNm",
        "titleCount",
        "completedFlg",
        "contentsOpenTm",
        "contentsOpenFlg",
        "titleExplanation",
        "playTimeLimitDt",
        "salesFrom",
        "reservation",
        "reservedflg",
        "newestVolume",
        "finalVolume",
        "existedInCart",
        "existedInKeepList",
        "prevContentsAid",
        "prevContentsUrl",
        "nextContentsAid",
        "nextContentsUrl",
        "nextPaidContentsAid",
        "nextPaidContentsUrl",
        "isDownloadSample",
        "isDownloadMain",
    };
}
