/*
 * Opens notifications.db through SQLiteOpenHelper, creating the notifications table on first open.
 * An upgrade from any older version drops the table and builds it again, so every stored
 * notification is lost.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "notifications.db";
    /**
     * Raising this number makes the next open of an existing database call onUpgrade, e.g.
     * onUpgrade(db, 5, 6) on a device still at version 5.
     */
    static final int DATABASE_VERSION = 6;

    public NotificationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // _id uses AUTOINCREMENT, so keys of deleted rows are not reused, and customerActivityId
        // must be present and unique per row.
        db.execSQL("CREATE TABLE IF NOT EXISTS notifications ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "customerActivityId TEXT NOT NULL UNIQUE," + "tabCd TEXT," + "categoryNm TEXT,"
            + "categoryColor TEXT," + "message TEXT," + "linkTarget TEXT," + "aid TEXT,"
            + "readFlg INTEGER," + "customerNewsInsertTm DATETIME," + "eventEndTm DATETIME,"
            + "notificationType TEXT," + "newFlg INTEGER);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The CREATE statement repeats the one in onCreate, so a schema change has to be made in
        // both places.
        db.execSQL("DROP TABLE IF EXISTS notifications");
        db.execSQL("CREATE TABLE IF NOT EXISTS notifications ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "customerActivityId TEXT NOT NULL UNIQUE," + "tabCd TEXT," + "categoryNm TEXT,"
            + "categoryColor TEXT," + "message TEXT," + "linkTarget TEXT," + "aid TEXT,"
            + "readFlg INTEGER," + "customerNewsInsertTm DATETIME," + "eventEndTm DATETIME,"
            + "notificationType TEXT," + "newFlg INTEGER);");
    }
}
