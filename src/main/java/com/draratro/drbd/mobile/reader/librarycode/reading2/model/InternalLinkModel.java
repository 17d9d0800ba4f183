/*
 * Describes a link to another place in the same book: the rectangles that trigger it, the target
 * location, and a nonLinear flag, which defaults to false. contains tests a point across all the
 * areas, and setAreas swaps in new areas while keeping the same list object.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.graphics.RectF;

import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.ILocationModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class InternalLinkModel {
   public final ArrayList<RectF> areas = new ArrayList<>();
   public ILocationModel location;
   public boolean nonLinear = false;

   public InternalLinkModel() {
   }

   /**
    * Returns true as soon as any area holds the point, and false for an empty list.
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

   public ILocationModel getLocation() {
      return this.location;
   }

   public boolean isNonLinear() {
      return this.nonLinear;
   }

   /**
    * Clears the list first, so a null argument leaves no areas. The RectF objects are shared with
    * the caller's list, not copied.
    */
   public void setAreas(List<RectF> list) {
      this.areas.clear();
      if(list != null) {
         this.areas.addAll(list);
      }

   }

   public void setLocation(ILocationModel location) {
      this.location = location;
   }

   public void setNonLinear(boolean nonLinear) {
      this.nonLinear = nonLinear;
   }

   @Override
   public String toString() {
      // Prints the location through its own toString, or "null" when none is set, followed by the
      // area count and each area with a trailing comma.
      StringBuilder builder = (new StringBuilder()).append("location:");
      builder.append(this.location).append(" ").append("areas(");
      builder.append(this.areas.size()).append("):");

      for(RectF area : this.areas) {
         builder.append(MathUtils.flattenToString(area));
         builder.append(',');
      }

      return builder.toString();
   }
}
