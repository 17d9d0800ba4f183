/*
 * Requests series items for one title and stores the results. For each item in the returned list,
 * onProcessComplete adds a built book to the database and merges completed title ids into a stored
 * string set. It then fires the unpurchased-series listener and may call the callback once.
 */
package app.library;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItem;
import com.draratro.drbd.mobile.reader.librarycode.externalif.RSItemReqObj;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

import app.resources.LogUtil2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class SeriesFetchRequest extends RSItemReqObj {
    public final FetchCallback callback;
    public final boolean[] completedFlags;

    public SeriesFetchRequest(String titleId, int type, FetchCallback callback2, boolean[] completedFlags2) {
        // The callback and flag array are kept for onProcessComplete; the flag array may be shared
        // with other requests.
        super(titleId, type, 100);
        this.callback = callback2;
        this.completedFlags = completedFlags2;
    }

    @Override
    public final void onProcessComplete(Object obj, boolean z) {
        StringBuilder sb = new StringBuilder("onProcessComplete(): precedentType=");
        sb.append(getPrecedentType());
        sb.append(", firstOp=");
        LogUtil2.appendAndLog(
                sb,
                z ? "true" : "false",
                "a");
        // A result that is not an ArrayList only produces the log line. No book is added, no
        // listener fires and the callback is not called.
        if (obj instanceof ArrayList) {
            AppPreferencesIf f = AppPreferencesIf.getInstance();
            // Starts from the stored set, or an empty one, so new ids are added to earlier ones
            // instead of replacing them.
            Set<String> completedSeriesIds = f.getStringSetValue("completed_series_title_ids");
            if (completedSeriesIds == null) {
                completedSeriesIds = new HashSet<>();
            }

            boolean hasCompletedSeries = false;
            Iterator it = ((ArrayList) obj).iterator();
            while (it.hasNext()) {
                RSItem item = (RSItem) it.next();
                Book book = BookDbOperation.getInstance().makeSeriesBookFromRSItem(item);
                // Items from which no book can be built are skipped for the database but still
                // checked for the completed flag.
                if (book != null) {
                    BookDbOperation.getInstance().addBook(book);
                }
                // Every completed item in a batch is added to the set.
                if (item.getCompletedFlg()) {
                    completedSeriesIds.add(item.getTitleId());
                    hasCompletedSeries = true;
                }
            }

            // The preference is written only when at least one item was completed.
            if (hasCompletedSeries) {
                AppPreferencesIf.getInstance().setStringSetValue("completed_series_title_ids", completedSeriesIds);
            }

            BookDbOperation.fireUpdateUnpurchasedSeriesBooksCompleteListener();

            // The first element acts as a one-time switch. It is cleared before the callback runs,
            // so later completions sharing the same array do not call the callback again.
            if (this.callback != null && this.completedFlags[0]) {
                this.completedFlags[0] = false;
                this.callback.onFetchCompleteResult(true);
            }
        }
    }
}
