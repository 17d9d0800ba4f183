/*
 * Describes an outbound link as a URL string plus one or more rectangles on the page that trigger
 * it. contains tests a point against those rectangles, and toString lists them for logging.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.graphics.RectF;

import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class ExternalLinkModel {
   public String url;
   public final ArrayList<RectF> areas = new ArrayList<>();

   public ExternalLinkModel() {
   }

   /**
    * Returns true as soon as any area holds the point, and false for an empty list. Android's
    * RectF.contains counts the left and top edges as inside and the right and bottom edges as
    * outside.
    */
   public boolean contains(float x, float y) {
      for(RectF area : this.areas) {
         if(area.contains(x, y)) {
            return true;
         }
      }

      return false;
   }

   public List<RectF> getAreas() {
      return this.areas;
   }

   public String getUrl() {
      return this.url;
   }

   /**
    * Replaces the list's contents instead of the list itself, so the final field keeps its
    * identity, and a null argument leaves it empty. The RectF objects are shared with the caller's
    * list, not copied.
    */
   public void setAreas(List<RectF> list) {
      this.areas.clear();
      if(list != null) {
         this.areas.addAll(list);
      }

   }

   public void setUrl(String url) {
      this.url = url;
   }

   @Override
   public String toString() {
      // Produces text like "url:U areas(2):R1,R2,", which ends with a trailing comma after the
      // last area.
      StringBuilder builder = (new StringBuilder()).append("url:");
      builder.append(this.url).append(" ").append("areas(");
      builder.append(this.areas.size()).append("):");

      for(RectF area : this.areas) {
         builder.append(MathUtils.flattenToString(area));
         builder.append(',');
      }

      return builder.toString();
   }
}
