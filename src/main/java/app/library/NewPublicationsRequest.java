/*
 * Handles the reply to a new-publications list request with type code 26, following the same steps
 * as the free-books handler but with the newpublications table and its own preference keys. A
 * received list records the fetch date and count. A sync is scheduled when the aid list differs
 * from the stored one, or when it matches but some item has a newer update time than
 * last_newpublication_item_update_date. An empty list clears the table and notifies its listeners,
 * and a non-list result is only logged.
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


public final class NewPublicationsRequest extends taskReqObj {
   /**
    * Written to last_newpublication_fetch_date only when the reply is an ArrayList.
    */
   public final long lastFetchDate;

   public NewPublicationsRequest(int requestId, long fetchDate, HomeActivity activity) {
      super(26, requestId);
      this.lastFetchDate = fetchDate;
   }

   @Override
   public final void onProcessComplete(Object result) {
      LogAdapter.verbose("a", "[newpublication]onProcessComplete()");
      if (result instanceof ArrayList) {
         AppPreferencesIf.getInstance().setLongValue("last_newpublication_fetch_date", this.lastFetchDate);
         ArrayList aids = new ArrayList();
         ArrayList items = (ArrayList)result;
         int count = items.size();
         AppPreferencesIf.getInstance().setIntValue("newpublications_count", count);
         LogAdapter.verbose("a", String.valueOf(count) + " aids of new publication are found.");
         if (count > 0) {
            // newest last-update time among the received items
            long latestUpdate = 0L;

            RSItem item;
            // Each aid is appended in the update clause, so every item contributes its aid in
            // received order, whether or not its timestamp parsed. latestUpdate ends as the
            // largest parsed time, or 0 if none parsed.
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

            ArrayList storedAids = RSItemDbOperation.getInstance().getAids("newpublications");
            // A null stored list, a different length or a different order all count as changed,
            // because ArrayList.equals compares element by element.
            if (storedAids == null || !storedAids.equals(aids)) {
               LogAdapter.verbose("a", "Aids of new publication are updated.");
               ItemSyncScheduler.schedule(26, aids);
            } else if (latestUpdate > AppPreferencesIf.getInstance().getLongValue("last_newpublication_item_update_date", 0L)) {
               LogAdapter.verbose("a", "Aids of new publication are not changed, but its detailed data is updated.");
               ItemSyncScheduler.schedule(26, aids);
               AppPreferencesIf.getInstance().setLongValue("last_newpublication_item_update_date", latestUpdate);
            }
         } else {
            LogAdapter.verbose("a", "No aids of new publication are received. just clear the table.");
            RSItemDbOperation.getInstance().deleteTable("newpublications");
            RSItemDbOperation.getInstance().fireDBListener("newpublications");
         }
      } else {
         LogAdapter.verbose("a", "new publications list fetch error.");
      }

   }
}
