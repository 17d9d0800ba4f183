/*
 * Handles the reply to a free-books list request with type code 27. For an ArrayList of RSItem, it
 * saves the fetch date and item count, then compares the received aids with those stored for the
 * freebooks table. A changed aid list, or an unchanged list whose newest item update time is later
 * than the saved one, schedules a sync through ItemSyncScheduler. An empty list clears the table
 * and notifies its DB listeners, and any other result is only logged without touching the saved
 * fetch date.
 */
package app.library;

import android.text.TextUtils;

import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItem;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItemDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.externalif.taskReqObj;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;


public final class FreeBookRequest extends taskReqObj {
   /**
    * Saved as last_freebook_fetch_date, but only after a list has been received.
    */
   public final long lastFetchDate;

   public FreeBookRequest(int requestId, long fetchDate, HomeActivity activity) {
      super(27, requestId);
      this.lastFetchDate = fetchDate;
   }

   @Override
   public final void onProcessComplete(Object result) {
      LogAdapter.verbose("a", "[freebook]onProcessComplete()");
      if (result instanceof ArrayList) {
         AppPreferencesIf.getInstance().setLongValue("last_freebook_fetch_date", this.lastFetchDate);
         ArrayList aids = new ArrayList();
         ArrayList items = (ArrayList)result;
         int count = items.size();
         AppPreferencesIf.getInstance().setIntValue("freebooks_count", count);
         LogAdapter.verbose("a", String.valueOf(count) + " aids of free books are found.");
         if (count > 0) {
            // newest last-update time among the received items
            long latestUpdate = 0L;

            RSItem item;
            // The update clause adds each aid after the body runs, so aids keeps the received
            // order even for items whose timestamp is blank or fails to parse; those timestamps
            // are just skipped. For example, items updated at 100 and 250 ms give latestUpdate
            // 250.
            for(Iterator iterator = items.iterator(); iterator.hasNext(); aids.add(item.getAid())) {
               item = (RSItem)iterator.next();
               String lastUpdateTm = item.getLastUpdateTm();
               if (!TextUtils.isEmpty(lastUpdateTm)) {
                  try {
                     long time = TimeUtil.stringToDate(lastUpdateTm).getTime();
                     if (latestUpdate < time) {
                        latestUpdate = time;
                     }
                  } catch (ParseException e) {
                     ;
                  }
               }
            }

            ArrayList storedAids = RSItemDbOperation.getInstance().getAids("freebooks");
            // ArrayList.equals compares elements in order, so the same aids in a different order
            // also count as a change and trigger a sync.
            if (storedAids == null || !storedAids.equals(aids)) {
               LogAdapter.verbose("a", "Aids of free books are updated.");
               ItemSyncScheduler.schedule(27, aids);
            } else if (latestUpdate > AppPreferencesIf.getInstance().getLongValue("last_freebook_item_update_date", 0L)) {
               LogAdapter.verbose("a", "Aids of free books are not changed, but its detailed data is updated.");
               ItemSyncScheduler.schedule(27, aids);
               AppPreferencesIf.getInstance().setLongValue("last_freebook_item_update_date", latestUpdate);
            }
         } else {
            LogAdapter.verbose("a", "No aids of free books are received. just clear the table.");
            RSItemDbOperation.getInstance().deleteTable("freebooks");
            RSItemDbOperation.getInstance().fireDBListener("freebooks");
         }
      } else {
         LogAdapter.verbose("a", "free books list fetch error.");
      }

   }
}
