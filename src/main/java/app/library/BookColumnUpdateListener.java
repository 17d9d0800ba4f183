/*
 * Turns a tap in a book list into a second dialog. The tapped position picks the book, and that
 * book's primary key is passed with the column names to the listener that handles the column
 * choice.
 */
package app.library;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookColumns;

import java.util.ArrayList;

public final class BookColumnUpdateListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final ArrayList<Book> books;

    public BookColumnUpdateListener(final Context context, final ArrayList<Book> books) {
        this.context = context;
        this.books = books;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The position is used directly as a list index, so the dialog items must be in the same
        // order as books. A position outside the list throws.
        final int primaryKey = books.get(i).getPrimaryKey();
        final String[] columnNames = BookColumns.columnNames;
        Context context = this.context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select the column to update");
        // The first column is preselected, and the next listener gets the same array, so its
        // indices match the shown items.
        builder.setSingleChoiceItems(columnNames, 0, new ColumnUpdateClickListener(context, primaryKey, columnNames));
        builder.create().show();
    }
}
