/*
 * Opens the SQLite file rsitems.db at schema version 1 and defines two tables, newpublications and
 * freebooks, with identical columns. Their names are the ones RSItem.serializeValues writes and
 * the RSItem cursor constructor reads, so either table can be filled from and read into RSItem
 * objects. onCreate builds both tables the first time the file is opened. onUpgrade runs only when
 * the version passed to the constructor is higher than the stored one, and then drops and rebuilds
 * both tables, discarding their rows. A column change therefore has to be made in all four
 * statements and in RSItem together.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RSItemDbHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper opens the file and calls onCreate or onUpgrade on the first
     * getReadableDatabase or getWritableDatabase call, not in this constructor; the null argument
     * selects the default cursor factory.
     */
    public RSItemDbHelper(Context context) {
        super(context, "rsitems.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id INTEGER PRIMARY KEY makes _id the table's rowid, so a row inserted without _id, as
        // serializeValues does for dbKey -1, usually gets a key one above the largest in use, for
        // example 8 after rows 1 to 7. titleIndex and titleCount are declared TEXT, so SQLite
        // stores the integers RSItem writes there as text, and sorting on them compares strings,
        // placing "10" before "9". IF NOT EXISTS stops the statement from failing when the table
        // is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS newpublications ("
                + "_id INTEGER PRIMARY KEY,"
                + "orderKey INTEGER,"
                + "lastUpdateTm TEXT,"
                + "detailURL TEXT,"
                + "sampleURL TEXT,"
                + "mainURL TEXT,"
                + "authorNms TEXT,"
                + "aid TEXT,"
                + "paidVersionAid TEXT,"
                + "contentsNm TEXT,"
                + "fileSize INTEGER,"
                + "pageCount INTEGER,"
                + "priceIncludeTax INTEGER,"
                + "promotionEndTm TEXT,"
                + "applyPriceIncludeTax INTEGER,"
                + "publisherNm TEXT,"
                + "rsThumbnail TEXT,"
                + "thumbnailImg BLOB,"
                + "titleId TEXT,"
                + "titleIndex TEXT,"
                + "titleNm TEXT,"
                + "titleCount TEXT,"
                + "completedFlg INTEGER,"
                + "contentsOpenTm TEXT,"
                + "contentsOpenFlg INTEGER,"
                + "titleExplanation TEXT,"
                + "playTimeLimitDt TEXT,"
                + "salesFrom TEXT,"
                + "reservation INTEGER,"
                + "reservedflg INTEGER,"
                + "newestVolume INTEGER,"
                + "finalVolume INTEGER,"
                + "existedInCart INTEGER,"
                + "existedInKeepList INTEGER,"
                + "prevContentsAid TEXT,"
                + "prevContentsUrl TEXT,"
                + "nextContentsAid TEXT,"
                + "nextContentsUrl TEXT,"
                + "nextPaidContentsAid TEXT,"
                + "nextPaidContentsUrl TEXT,"
                + "isDownloadSample INTEGER,"
                + "isDownloadMain INTEGER"
                + ");");
        // freebooks repeats the newpublications column list exactly, which lets the same RSItem
        // methods serve both tables; the two lists must stay identical.
        db.execSQL("CREATE TABLE IF NOT EXISTS freebooks ("
                + "_id INTEGER PRIMARY KEY,"
                + "orderKey INTEGER,"
                + "lastUpdateTm TEXT,"
                + "detailURL TEXT,"
                + "sampleURL TEXT,"
                + "mainURL TEXT,"
                + "authorNms TEXT,"
                + "aid TEXT,"
                + "paidVersionAid TEXT,"
                + "contentsNm TEXT,"
                + "fileSize INTEGER,"
                + "pageCount INTEGER,"
                + "priceIncludeTax INTEGER,"
                + "promotionEndTm TEXT,"
                + "applyPriceIncludeTax INTEGER,"
                + "publisherNm TEXT,"
                + "rsThumbnail TEXT,"
                + "thumbnailImg BLOB,"
                + "titleId TEXT,"
                + "titleIndex TEXT,"
                + "titleNm TEXT,"
                + "titleCount TEXT,"
                + "completedFlg INTEGER,"
                + "contentsOpenTm TEXT,"
                + "contentsOpenFlg INTEGER,"
                + "titleExplanation TEXT,"
                + "playTimeLimitDt TEXT,"
                + "salesFrom TEXT,"
                + "reservation INTEGER,"
                + "reservedflg INTEGER,"
                + "newestVolume INTEGER,"
                + "finalVolume INTEGER,"
                + "existedInCart INTEGER,"
                + "existedInKeepList INTEGER,"
                + "prevContentsAid TEXT,"
                + "prevContentsUrl TEXT,"
                + "nextContentsAid TEXT,"
                + "nextContentsUrl TEXT,"
                + "nextPaidContentsAid TEXT,"
                + "nextPaidContentsUrl TEXT,"
                + "isDownloadSample INTEGER,"
                + "isDownloadMain INTEGER"
                + ");");
    }

    /**
     * There is no migration, so any version step, for example from 1 to 2, loses every stored item
     * in both tables, and the tables must be filled again afterward.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Todo: could delete copy and paste code by delegating to other functions
        // e.g. with master DB and table name, calls create
        db.execSQL("DROP TABLE IF EXISTS newpublications");
        // The rebuild repeats the column list from onCreate, so an upgraded database ends up with
        // the same schema as a fresh install.
        db.execSQL("CREATE TABLE IF NOT EXISTS newpublications ("
                + "_id INTEGER PRIMARY KEY,"
                + "orderKey INTEGER,"
                + "lastUpdateTm TEXT,"
                + "detailURL TEXT,"
                + "sampleURL TEXT,"
                + "mainURL TEXT,"
                + "authorNms TEXT,"
                + "aid TEXT,"
                + "paidVersionAid TEXT,"
                + "contentsNm TEXT,"
                + "fileSize INTEGER,"
                + "pageCount INTEGER,"
                + "priceIncludeTax INTEGER,"
                + "promotionEndTm TEXT,"
                + "applyPriceIncludeTax INTEGER,"
                + "publisherNm TEXT,"
                + "rsThumbnail TEXT,"
                + "thumbnailImg BLOB,"
                + "titleId TEXT,"
                + "titleIndex TEXT,"
                + "titleNm TEXT,"
                + "titleCount TEXT,"
                + "completedFlg INTEGER,"
                + "contentsOpenTm TEXT,"
                + "contentsOpenFlg INTEGER,"
                + "titleExplanation TEXT,"
                + "playTimeLimitDt TEXT,"
                + "salesFrom TEXT,"
                + "reservation INTEGER,"
                + "reservedflg INTEGER,"
                + "newestVolume INTEGER,"
                + "finalVolume INTEGER,"
                + "existedInCart INTEGER,"
                + "existedInKeepList INTEGER,"
                + "prevContentsAid TEXT,"
                + "prevContentsUrl TEXT,"
                + "nextContentsAid TEXT,"
                + "nextContentsUrl TEXT,"
                + "nextPaidContentsAid TEXT,"
                + "nextPaidContentsUrl TEXT,"
                + "isDownloadSample INTEGER,"
                + "isDownloadMain INTEGER"
                + ");");
        // freebooks is dropped and rebuilt the same way, after newpublications.
        db.execSQL("DROP TABLE IF EXISTS freebooks");
        // IF NOT EXISTS has no effect here because the drop just before has removed the table, so
        // this always creates it fresh.
        db.execSQL("CREATE TABLE IF NOT EXISTS freebooks ("
                + "_id INTEGER PRIMARY KEY,"
                + "orderKey INTEGER,"
                + "lastUpdateTm TEXT,"
                + "detailURL TEXT,"
                + "sampleURL TEXT,"
                + "mainURL TEXT,"
                + "authorNms TEXT,"
                + "aid TEXT,"
                + "paidVersionAid TEXT,"
                + "contentsNm TEXT,"
                + "fileSize INTEGER,"
                + "pageCount INTEGER,"
                + "priceIncludeTax INTEGER,"
                + "promotionEndTm TEXT,"
                + "applyPriceIncludeTax INTEGER,"
                + "publisherNm TEXT,"
                + "rsThumbnail TEXT,"
                + "thumbnailImg BLOB,"
                + "titleId TEXT,"
                + "titleIndex TEXT,"
                + "titleNm TEXT,"
                + "titleCount TEXT,"
                + "completedFlg INTEGER,"
                + "contentsOpenTm TEXT,"
                + "contentsOpenFlg INTEGER,"
                + "titleExplanation TEXT,"
                + "playTimeLimitDt TEXT,"
                + "salesFrom TEXT,"
                + "reservation INTEGER,"
                + "reservedflg INTEGER,"
                + "newestVolume INTEGER,"
                + "finalVolume INTEGER,"
                + "existedInCart INTEGER,"
                + "existedInKeepList INTEGER,"
                + "prevContentsAid TEXT,"
                + "prevContentsUrl TEXT,"
                + "nextContentsAid TEXT,"
                + "nextContentsUrl TEXT,"
                + "nextPaidContentsAid TEXT,"
                + "nextPaidContentsUrl TEXT,"
                + "isDownloadSample INTEGER,"
                + "isDownloadMain INTEGER"
                + ");");
    }
}
