/*
 * Stores the detailed item data returned for a sync. Precedent type 26 writes to newpublications,
 * and any other type to freebooks. A non-empty ArrayList is passed with firstOp to
 * updateNewAddRSItemSet, and the table's listeners fire only when that call returns true; empty or
 * non-list results change nothing.
 */
package app.library;

import com.draratro.drbd.mobile.reader.librarycode.db.RSItemDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.externalif.RSItemReqObj;

import java.util.ArrayList;

import app.resources.LogUtil2;

public final class PublicationUpdateRequest extends RSItemReqObj {
   public final void onProcessComplete(Object result, boolean firstOp) {
      StringBuilder message = (new StringBuilder("onProcessComplete(): precedentType=")).append(this.getPrecedentType()).append(", firstOp=");
      LogUtil2.appendAndLog(message, firstOp ? "true" : "false", "a");
      if (result instanceof ArrayList) {
         String tableName;
         if (this.getPrecedentType() == 26) {
            tableName = "newpublications";
         } else {
            tableName = "freebooks";
         }

         if (((ArrayList)result).size() > 0 && RSItemDbOperation.getInstance().updateNewAddRSItemSet((ArrayList)result, tableName, firstOp)) {
            RSItemDbOperation.getInstance().fireDBListener(tableName);
         }
      }

   }

   public PublicationUpdateRequest(ArrayList items, String tableName, int requestId) {
      super(items, tableName, requestId);
   }
}
