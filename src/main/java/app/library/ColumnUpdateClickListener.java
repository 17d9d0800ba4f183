package app.library;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.draratro.drbd.mobile.reader.librarycode.db.BookColumns;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;

/**
 * Development tool: after a column of the books table is picked, asks for its new value and
 * writes it to the chosen book's row.
 */
public final class ColumnUpdateClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final int primaryKey;
    public final String[] columnNames;

    public ColumnUpdateClickListener(Context context, int primaryKey, String[] columnNames) {
        this.context = context;
        this.primaryKey = primaryKey;
        this.columnNames = columnNames;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        final String column = columnNames[which];
        final EditText valueInput = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle(column)
                .setView(valueInput)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface valueDialog, int button) {
                        ContentValues values = new ContentValues();
                        values.put(column, valueInput.getText().toString());
                        BookDbOperation.getInstance().updateBook(values, BookColumns._ID + "=?",
                                new String[]{String.valueOf(primaryKey)});
                    }
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }
}
