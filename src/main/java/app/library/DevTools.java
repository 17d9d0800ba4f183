/*
 * Developer tools for inspecting the app's databases through dialogs. readRows flattens each
 * cursor row into one pipe-separated line, shortening long text and marking blobs. appendTableDump
 * adds a header line and those rows to a report. showDevFeatures opens the main menu of debug
 * actions, and showColumnPicker lets a table's columns be chosen for viewing. activeCustomTab is
 * shared static state read by ChromeTabDismissListener.
 */
package app.library;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.activities.ChromeCustomTabDialogActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.BaseDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class DevTools {
    public static final String[] DB_FILE_NAMES = {"books.db", "recommendations.db"};
    public static final String[] INTERNAL_DB_FILE_NAMES = {"booksInternal.db", "recommendationsInternal.db"};
    /**
     * Read when a dialog is dismissed. A null value means no tab is notified.
     */
    public static ChromeCustomTabDialogActivity activeCustomTab;

    /**
     * The argument str is a format pattern that receives the row count. For example, "%d rows"
     * with three rows gives "3 rows". The column header and the rows are appended only when there
     * is at least one row.
     */
    public static void appendTableDump(Cursor cursor, String str, StringBuilder sb) {
        // Column names must be read before readRows, because readRows closes the cursor.
        String join = TextUtils.join("|", cursor.getColumnNames());
        ArrayList readRows = readRows(cursor);
        sb.append('\n');
        sb.append(String.format(str, readRows.size()));
        sb.append('\n');
        if (!readRows.isEmpty()) {
            sb.append(join);
            sb.append('\n');
            Iterator it = readRows.iterator();
            while (it.hasNext()) {
                sb.append((String) it.next());
                sb.append('\n');
            }
        }
    }

    /**
     * Builds one debug line: primary key, kind, book id, title, author and storage path, joined by
     * " | ".
     */
    public static String describeBook(Book book) {
        StringBuilder sb = new StringBuilder();
        sb.append(book.getPrimaryKey());
        String str = " | ";
        sb.append(str);
        // All three labels are eleven characters wide, so the following fields line up. The
        // entitlement check is tested before the unlinked check.
        sb.append(book.isEntitlementHelper() ? "ENTITLEMENT" : book.isContentOwner_Unlinked() ? "UNLINKED   " : "BOOK       ");
        sb.append(str);
        sb.append("SnyID:");
        sb.append(book.getBookid());
        sb.append(str);
        sb.append("title:");
        sb.append(book.getTitle());
        sb.append(str);
        sb.append("author:");
        sb.append(book.getAuthor());
        sb.append(str);
        // Shortens the path by replacing each "Reader" with "R".
        sb.append(book.getStorage_path().replace("Reader", "R"));
        return sb.toString();
    }

    /**
     * Returns one string per row, with columns joined by '|'. A null cursor gives an empty list,
     * and a non-null cursor is always closed here.
     */
    public static ArrayList readRows(Cursor cursor) {
        ArrayList arrayList = new ArrayList();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        if (i > 0) {
                            sb.append('|');
                        }
                        // Type 4 is the cursor's blob type. Blob contents are never read, only
                        // labelled "BLOB". A null value becomes an empty field.
                        if (cursor.getType(i) == 4) {
                            sb.append("BLOB");
                        } else {
                            String string = cursor.getString(i);
                            if (string == null) {
                                sb.append("");
                            } else {
                                int length = string.length();
                                int i2 = 32;
                                // Text longer than 32 characters is cut at the last space at or
                                // before index 32, or else at 32, and an ellipsis is appended. For
                                // example, a 40-character string with a space at index 20 keeps 20
                                // characters.
                                if (32 < length) {
                                    int lastIndexOf = string.lastIndexOf(' ', 32);
                                    if (lastIndexOf != -1) {
                                        i2 = lastIndexOf;
                                    }
                                    sb.append(string.substring(0, i2));
                                    sb.append('\u2026');
                                } else {
                                    sb.append(string);
                                }
                            }
                        }
                    }
                    arrayList.add(sb.toString());
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return arrayList;
    }

    public static void showColumnPicker(final Context context, final BaseDbOperation baseDbOperation, final String str) {
        // Nothing starts checked. The same array is passed to the view listener, so its indices
        // match the shown items.
        final CharSequence[] charSequenceArr = baseDbOperation.getColumnNames(str).toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select the columns");
        builder.setMultiChoiceItems(charSequenceArr, null, new NoOpMultiChoiceListener());
        builder.setPositiveButton("View " + str + " table", new ShowContentsClickListener(charSequenceArr, baseDbOperation, str, context));
        builder.setOnCancelListener(new CancelDismissListener());
        builder.create().show();
    }

    /**
     * Opens the debug menu on the given activity. Cancelling the dialog goes to the same cancel
     * listener as the column picker.
     */
    public static void showDevFeatures(final AppCompatActivity appCompatActivity) {
        CharSequence[] itemNames = new CharSequence[]{
                "What's in the DB?",
                "Advanced DB query",
                "DB update query",
                "Delete DB row",
                "Dump internal books.db for DEBUG",
                "Test sonyreader URI credentials decryption",
                "Clear Thumbnail DB on SD card",
                "Copy Shared-Pref for DEBUG",
                "Select ePub Viewer",
                "Select event log writing mode",
                "Select login mode",
                "Select point update mode",
                "Get notification (new WebAPI)",
                "Send push notification (Local Test)",
                "Enable new feature",
                "Scroll settings for Scrolled",
                "Update Unpurchased Series Books"
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(appCompatActivity);
        builder.setTitle("Development Features");
        // The listener receives the tapped position, so the order of itemNames is what that
        // listener sees.
        builder.setItems(itemNames, new DebugDialogListener(appCompatActivity));
        builder.setOnCancelListener(new CancelDismissListener());
        builder.create().show();
    }
}
