/*
 * Pairs a mask link model with the rectangles that make up its link on a page, so a point can be
 * tested against them.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.graphics.RectF;

import java.util.List;

public class MaskLinkAreaModel {
   public MaskLinkModel maskLinkModel;
   public List<RectF> linkAreas;

   public MaskLinkAreaModel() {
   }

   public MaskLinkAreaModel(MaskLinkModel maskLinkModel, List<RectF> linkAreas) {
      this.maskLinkModel = maskLinkModel;
      this.linkAreas = linkAreas;
   }

   /**
    * Returns true on the first rectangle holding the point. A null linkAreas, which the
    * no-argument constructor leaves, throws NullPointerException instead.
    */
   public boolean contains(float x, float y) {
      for(RectF area : this.linkAreas) {
         if(area.contains(x, y)) {
            return true;
         }
      }

      return false;
   }

   public List<RectF> getLinkAreas() {
      return this.linkAreas;
   }

   public MaskLinkModel getMaskLinkModel() {
      return this.maskLinkModel;
   }
}
