/*
 * Holds a collection's name and primary key, where -1 marks one not yet stored; it can be built
 * from a cursor row with _id and name columns and written back into ContentValues.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.database.Cursor;

public class Collection {

    public String name;
    public int primaryKey;


    public Collection() {
        primaryKey = -1;
        name = "";
    }

    public Collection(String name) {
        primaryKey = -1;
        this.name = name;
    }

    /**
     * Any failure is only printed, leaving primaryKey at 0 rather than -1 and name null, which
     * getName then reports as "".
     */
    public Collection(Cursor cursor) {
        try {
        primaryKey = cursor.getInt(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        if (name == null) {
            return "";
        }

        return name;
    }

    public int getPrimaryKey() {
        return primaryKey;
    }

    public void serializeValues(ContentValues values) {

        // A negative key omits _id so the database assigns one.
        if (primaryKey >= 0) {
            values.put("_id", primaryKey);
        }
        values.put("name", getName());
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrimaryKey(int primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public String toString() {
        // For example key 3 named Novels gives " 3 Novels".
        return " " + getPrimaryKey() + " " + getName();
    }


}
