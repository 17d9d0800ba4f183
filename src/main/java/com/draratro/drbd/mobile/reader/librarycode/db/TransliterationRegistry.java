/*
 * Registers the operator as SQLite scalar function _TRANS_FWHW on the given connection.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.database.sqlite.SQLiteDatabase;

public abstract class TransliterationRegistry {
    
    public static void registerTransliterator(SQLiteDatabase db, FullwidthHalfwidthOperator op) {
        db.setCustomScalarFunction("_TRANS_FWHW", op);
    }

}
