/*
 * Holds the rectangles an image occupies on a page, with a point test across them and a loggable
 * listing.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.graphics.RectF;

import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageModel {
   public final ArrayList<RectF> imageAreas = new ArrayList<>();

   public ImageModel() {
   }

   /**
    * Returns true if any image area holds the point, and false when there are no areas.
    */
   public boolean contains(float x, float y) {
      for(RectF area : this.imageAreas) {
         if(area.contains(x, y)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the live internal list, so callers fill or change the areas through this reference.
    */
   public List<RectF> getImageAreas() {
      return this.imageAreas;
   }

   @Override
   public String toString() {
      // Produces text like "areas(2):R1,R2,", with a trailing comma after each area.
      StringBuilder builder = (new StringBuilder()).append("areas(");
      builder.append(this.imageAreas.size()).append("):");

      for(RectF area : this.imageAreas) {
         builder.append(MathUtils.flattenToString(area));
         builder.append(',');
      }

      return builder.toString();
   }
}
