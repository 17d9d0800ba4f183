/*
 * Pairs a mask model with the text rectangles it covers on a page, so a point can be tested
 * against the mask.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.graphics.RectF;

import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.IMaskModel;

import java.util.List;

public class MaskAreaModel {
   public IMaskModel maskModel;
   public List<RectF> textAreas;

   public MaskAreaModel() {
   }

   /**
    * Keeps the caller's list by reference; nothing is copied.
    */
   public MaskAreaModel(IMaskModel maskModel, List<RectF> textAreas) {
      this.maskModel = maskModel;
      this.textAreas = textAreas;
   }

   /**
    * Iterates textAreas directly, so it throws NullPointerException while that field is still
    * null, as it is after the no-argument constructor.
    */
   public boolean contains(float x, float y) {
      for(RectF area : this.textAreas) {
         if(area.contains(x, y)) {
            return true;
         }
      }

      return false;
   }

   public IMaskModel getMaskModel() {
      return this.maskModel;
   }

   public List<RectF> getTextAreas() {
      return this.textAreas;
   }
}
