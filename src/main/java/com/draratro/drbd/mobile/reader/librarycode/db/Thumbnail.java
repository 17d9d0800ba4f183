/*
 * Holds one cover thumbnail record: its row key, identifier strings, file path, the linked book's
 * row key and the image bytes. An instance is built from a book, from a row of the current table,
 * or from a row of the older layout. Rows of the current table carry no image, so the cursor
 * constructor fetches it separately by key. Rows of the older layout hold the image inline in a
 * frontcover column. serializeValues writes only the key and the book id, and toString lists only
 * the fields that hold values.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.util.LogAdapter;

public class Thumbnail {

    /**
     * Image bytes; may be null when no image has been set or read.
     */
    public byte[] frontcover;

    /**
     * -1 marks a record not yet stored: serializeValues then leaves out _id and toString skips the
     * key.
     */
    public int primaryKey;

    public String sonyId;

    public String entitlementId;

    public String path;

    /**
     * Primary key of the associated book row; rows of the older layout get 0.
     */
    public int booksDbId;


    /**
     * Strings start empty and the key starts at -1, the unsaved value.
     */
    public Thumbnail() {
        sonyId = "";
        entitlementId = "";
        path = "";
        primaryKey = -1;
    }

    // Create an instance from the associated book
    public Thumbnail(Book book) {
        this.booksDbId = book.getPrimaryKey();
        this.frontcover = book.getFrontcover();
        sonyId = "";
        entitlementId = "";
        path = "";
        primaryKey = -1;
    }

    public Thumbnail(Cursor cursor) {
        try {
        	// Set before any column is read, so fields not reached when an exception occurs stay
        	// empty; primaryKey keeps 0 in that case rather than -1.
        	sonyId = "";
        	entitlementId = "";
        	path = "";
        	
        	// Read the raw values from the database.
            primaryKey = cursor.getInt(cursor.getColumnIndex("_id"));
            sonyId = cursor.getString(cursor.getColumnIndex("sony_id"));
            entitlementId = cursor.getString(cursor.getColumnIndex("entitlement_id"));
            path = cursor.getString(cursor.getColumnIndex("path"));
            booksDbId = cursor.getInt(cursor.getColumnIndex("books_db_id"));

            // Now that we have the primary key, go off and read in the image data
            frontcover = ThumbnailDbOperation.getInstance().getThumbnailImage(primaryKey);
        } catch (Exception e) {
            // Failures are only printed, and the object keeps whatever fields were set before the
            // error.
            e.printStackTrace();
        }
    }

    /**
     * Builds a thumbnail from a row of the older table layout, reading the image straight from its
     * frontcover column instead of looking it up by key. On error it logs and still returns the
     * thumbnail with the fields read so far, so the result is never null.
     */
    public static Thumbnail getThumbnailFromCursorWithOlderFormat(Cursor cursor) {
        Thumbnail thumbnail = new Thumbnail(); 
        
        try {
            thumbnail.primaryKey = cursor.getInt(cursor.getColumnIndex("_id"));
            thumbnail.sonyId = cursor.getString(cursor.getColumnIndex("sony_id"));
            thumbnail.entitlementId = cursor.getString(cursor.getColumnIndex("entitlement_id"));
            thumbnail.path = cursor.getString(cursor.getColumnIndex("path"));
            thumbnail.booksDbId = 0; // old format doesn't have foreign key

            int columnIndex = cursor.getColumnIndex("frontcover");
            thumbnail.frontcover  = cursor.getBlob(columnIndex);
        } catch (Exception e) {
            LogAdapter.error("Thumbnail", "Error while creating thumbnail from cursor with older application format.",
                             e);
        }
        return thumbnail;
    }

    public int getBooksDbId() {
        return booksDbId;
    }

    public String getEntitlementId() {
        return entitlementId;
    }

    public byte[] getFrontcover() {
        return frontcover;
    }

    public String getPath() {
        return path;
    }

    public int getPrimaryKey() {
        return primaryKey;
    }

    public String getSonyId() {
        return sonyId;
    }

    /**
     * Writes only _id, and only when the key is zero or more, plus books_db_id; identifiers, path
     * and image are not put here.
     */
    public void serializeValues(ContentValues values) {
        if (this.primaryKey >= 0) {
            values.put("_id", this.primaryKey);
        }

        values.put("books_db_id", getBooksDbId());
    }

    public void setBooksDbId(int booksDbId) {
        this.booksDbId = booksDbId;
    }

    public void setEntitlementId(String entitlementId) {
        this.entitlementId = entitlementId;
    }

    public void setFrontcover(byte[] frontcover) {
        this.frontcover = frontcover;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPrimaryKey(int primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setSonyId(String sonyId) {
        this.sonyId = sonyId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Thumbnail(");
        // Length of "Thumbnail(", compared later to decide whether a comma is needed; with sonyId
        // "abc" and path "p" set, the result is "Thumbnail(sonyId: abc, path: p)".
        int prefixLength = builder.length();
        if (primaryKey != -1) {
            builder.append("dbKey: ");
            builder.append(primaryKey);
        }
        if (!TextUtils.isEmpty(sonyId)) {
            if (builder.length() > prefixLength) {
                builder.append(", ");
            }
            builder.append("sonyId: ");
            builder.append(sonyId);
        }
        if (!TextUtils.isEmpty(entitlementId)) {
            if (builder.length() > prefixLength) {
                builder.append(", ");
            }
            builder.append("entitlementId: ");
            builder.append(entitlementId);
        }
        if (!TextUtils.isEmpty(path)) {
            if (builder.length() > prefixLength) {
                builder.append(", ");
            }
            builder.append("path: ");
            builder.append(path);
        }
        // The image appears only as its byte count, and only when it is non-empty.
        if (this.frontcover != null && this.frontcover.length > 0) {
            if (builder.length() > prefixLength) {
                builder.append(", ");
            }
            builder.append("frontcover: ");
            builder.append(this.frontcover.length);
            builder.append(" bytes");
        }
        builder.append(')');
        return builder.toString();
    }

}
