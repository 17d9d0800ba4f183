/*
 * Wraps an SQLiteDatabase handle with schema helpers: listing tables and columns, comparing a
 * table's columns against a required set, reading whole tables, switching the journal mode, and
 * rebuilding a table from a new CREATE script while keeping the data in shared columns. Each
 * instance method forwards to a static twin and passes the `database` field, so that field must be
 * set before any instance method is called. The static versions take the handle explicitly.
 * upgradeTable relies on getColumnNames to tell whether the table exists and which columns can be
 * carried over.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class BaseDbOperation {
    /**
     * Handle that every instance method forwards to; it starts null and is assigned from outside,
     * so it must be set before the first instance call.
     */
    public SQLiteDatabase database = null;

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public boolean checkColumns(String tag, String tableName, String[] fields) {
        return checkColumns(database, tag, tableName, fields);
    }

    public Cursor getAll(String tableName, List<String> colsList) {
        return BaseDbOperation.getAll(database, tableName, colsList);
    }

    public List<String> getColumnNames(String tableName) {
        return getColumnNames(database, tableName);
    }

    public List<String> getTableNames() {
        return getTableNames(database);
    }

    public void setJournalingMode(String tag, boolean useDelete) {
        LogAdapter.verbose(tag, "setJournalingMode: " + useDelete);

        try {
            LogAdapter.verbose(tag, "inTransaction() = " + database.inTransaction());

            if (useDelete) {
                Cursor cursor = database.rawQuery("PRAGMA journal_mode=DELETE;", null);
                cursor.moveToFirst();
                String returnedValue = cursor.getString(cursor.getColumnIndex("journal_mode"));
                LogAdapter.verbose(tag, "new journal mode is: = " + returnedValue);
                cursor.close();
            } else {
                Cursor cursor = database.rawQuery("PRAGMA journal_mode=OFF;", null);
                cursor.moveToFirst();
                String returnedValue = cursor.getString(cursor.getColumnIndex("journal_mode"));
                LogAdapter.verbose(tag, "new journal mode is: = " + returnedValue);
                cursor.close();
            }
        } catch (SQLiteDiskIOException ioExp) {
            throw ioExp;
        } catch (Exception exp) {
            LogAdapter.error(tag, "Exception: setJournalingMode: " + useDelete, exp);
        }
    }

    public void upgradeTable(final String tableName, final String tableScript) {
        upgradeTable(database, tableName, tableScript);
    }

    /**
     * Compares names as sets, so order and duplicates in fields don't matter. Example: fields
     * {a,b} against table columns {a,c} gives extra {c} and missing {b}; both are warned and the
     * result is false. The result is true only when the two sets are equal.
     */
    public static boolean checkColumns(SQLiteDatabase db, String tag, String tableName, String[] fields) {
        String methodName = "checkColumns";
        HashSet<String> requiredSet = new HashSet<>(Arrays.asList(fields));
        HashSet<String> existingSet = new HashSet<>(BaseDbOperation.getColumnNames(db, tableName));

        // Works on a copy so existingSet stays whole for the missing-column check below.
        HashSet<String> deltaSet = (HashSet<String>) existingSet.clone();
        deltaSet.removeAll(requiredSet);
        if (!deltaSet.isEmpty()) {
            LogAdapter.warn(tag, methodName + ": extra columns in " + tableName + " table: " + deltaSet);
        }

        HashSet<String> missingSet = (HashSet<String>) requiredSet.clone();
        missingSet.removeAll(existingSet);
        if (!missingSet.isEmpty()) {
            LogAdapter.warn(tag, methodName + ": missing columns in " + tableName + " table: " + missingSet);
        }

        return deltaSet.isEmpty() && missingSet.isEmpty();
    }

    /**
     * A null colsList selects every column with *, and an empty list is rejected. Otherwise the
     * names are joined with commas into the SELECT. The caller owns the returned cursor and must
     * close it.
     */
    public static Cursor getAll(SQLiteDatabase database, String tableName,
            List<String> colsList) {
        String colsStr;
        if (colsList == null) {
            colsStr = "*";
        } else {
            if (colsList.isEmpty()) {
                throw new IllegalArgumentException(
                        "BaseDbOperation.getAll: no columns specified");
            }
            colsStr = TextUtils.join(",", colsList);
        }
        String Q = "SELECT " + colsStr + " FROM " + tableName;
        Cursor cursor = database.rawQuery(Q, null);

        return cursor;
    }

    public static List<String> getColumnNames(SQLiteDatabase database, String tableName) {
        List<String> namesList = new ArrayList<String>();

        String query = "PRAGMA table_info(" + tableName + ")";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(1);
                namesList.add(name);
            } while (cursor.moveToNext());
            cursor.close();
        }

        return namesList;
    }

    /**
     * Index 1 of a sqlite_master row is the object name (type is at 0). Every row of type 'table'
     * is returned, which can include internal tables such as sqlite_sequence.
     */
    public static List<String> getTableNames(SQLiteDatabase database) {
        List<String> result = new ArrayList<String>();

        String query = "SELECT * FROM sqlite_master WHERE type=?";
        String[] selectionArgs = {"table"};
        Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(1);
                result.add(name);
            } while (cursor.moveToNext());
            cursor.close();
        }

        return result;
    }

    /**
     * Steps run in this order: drop a stale temp_<table>, read the old columns, rename the table
     * to temp if it exists, run tableScript, copy the shared columns, then drop the temp table.
     * Example: old columns (a,b,c) and a script defining (a,c,d) give INSERT INTO t (a,c) SELECT
     * a,c FROM temp_t. Column d takes its default value and b's data is dropped. tableScript must
     * create a table named tableName for the copy to land in it.
     */
    public static void upgradeTable(SQLiteDatabase database, String tableName, String tableScript) {
        String oldTableName = "temp_" + tableName;

        // delete the old table if exists
        String dropTableStmt = "DROP TABLE IF EXISTS " + oldTableName;
        database.execSQL(dropTableStmt);
        // get columns of existing table
        List<String> cols = BaseDbOperation.getColumnNames(database, tableName);
        // rename the existing table
        StringBuilder renameStmt = new StringBuilder();
        renameStmt.append("ALTER TABLE ");
        renameStmt.append(tableName);
        renameStmt.append(" RENAME TO ");
        renameStmt.append(oldTableName);
        // An empty column list means the table doesn't exist, so there is nothing to rename or
        // preserve.
        if (!cols.isEmpty()) {
            database.execSQL(renameStmt.toString());
        }

        // drop the new table if exists
        String dropTable = "DROP TABLE IF EXISTS " + tableName;
        // Clears the name so the CREATE in tableScript can't collide with an existing table.
        database.execSQL(dropTable);
        // create new table
        database.execSQL(tableScript);

        if ((cols != null) && (cols.size() > 0)) {
            // intersect column set and copy data
            List<String> newCols = BaseDbOperation.getColumnNames(database, tableName);
            // retainAll keeps the old table's column order, so the same list serves both sides of
            // INSERT … SELECT.
            cols.retainAll(newCols);
            String colsName = TextUtils.join(",", cols);
            StringBuilder copyStmt = new StringBuilder();
            copyStmt.append("INSERT INTO ");
            copyStmt.append(tableName);
            copyStmt.append(" (");
            copyStmt.append(colsName);
            copyStmt.append(") SELECT ");
            copyStmt.append(colsName);
            copyStmt.append(" FROM ");
            copyStmt.append(oldTableName);
            database.execSQL(copyStmt.toString());
        }

        // delete the temp table
        database.execSQL(dropTableStmt);
    }
}
