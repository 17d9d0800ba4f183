/*
 * Handles the button of a multi-choice dialog. It gathers the checked entries from the dialog's
 * list, passes them with tableName to BaseDbOperation.getAll, and shows the returned rows in a
 * full-screen dialog. If nothing is checked, it calls onDialogDismiss(null) on
 * DevTools.activeCustomTab instead.
 */
package app.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;

import androidx.appcompat.app.AlertDialog;

import com.draratro.drbd.mobile.reader.librarycode.db.BaseDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.ChromeCustomTabCallback;

import java.util.ArrayList;

public final class ShowContentsClickListener implements DialogInterface.OnClickListener {
   public final CharSequence[] items;
   public final BaseDbOperation dbOperation;
   public final String tableName;
   public final Context context;

   public ShowContentsClickListener(CharSequence[] items, BaseDbOperation dbOperation, String tableName, Context context) {
      this.items = items;
      this.dbOperation = dbOperation;
      this.tableName = tableName;
      this.context = context;
   }

   public final void onClick(DialogInterface dialog, int which) {
      // The cast requires that this listener is attached to an AlertDialog that has a multi-choice
      // list.
      AbsListView listView = ((AlertDialog)dialog).getListView();
      ArrayList selectedTables = new ArrayList<>();
      SparseBooleanArray positions = listView.getCheckedItemPositions();
      // indexOfValue(true) tests that at least one entry is checked; the array can also hold false
      // entries, which the loop skips. For example, items {a, b, c} with a and c checked give
      // selectedTables [a, c] and the header line a|c.
      if (positions.indexOfValue(true) >= 0) {
         for (int i = 0; i < positions.size(); i++) {
            if (positions.valueAt(i)) {
               selectedTables.add(this.items[positions.keyAt(i)].toString());
            }
         }
         Cursor originalCursor = dbOperation.getAll(tableName, selectedTables);
         // A null cursor ends the click without showing a dialog and without notifying the
         // callback.
         if (originalCursor != null) {
            ArrayList rows = DevTools.readRows(originalCursor);
            // The message is the joined selection as a header line, followed by one line per row
            // from DevTools.readRows.
            String contentStr = TextUtils.join("|", selectedTables) + "\n" + TextUtils.join("\n", rows);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(tableName + " Contents");
            builder.setMessage(contentStr);
            builder.setCancelable(true);
            builder.setOnDismissListener(new ChromeTabDismissListener());
            Dialog dialog1 = builder.create();
            dialog1.show();
            // The window is resized after show() so that the full-screen size applies to the
            // dialog as shown.
            Window window = dialog1.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return;
         }
      } else {
         ChromeCustomTabCallback callback = DevTools.activeCustomTab;
         if (callback != null) {
            callback.onDialogDismiss(null);
         }
      }
   }
}
