/*
 * Pairs a highlight model with the rectangles its text covers on a page, so that a point can be
 * hit-tested against that highlight.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.graphics.RectF;

import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.IHighlightModel;

import java.util.List;

public class HighlightAreaModel {
   public IHighlightModel highlightModel;
   public List<RectF> textAreas;

   public HighlightAreaModel() {
   }

   /**
    * Stores the caller's list itself, so later changes to that list show up here.
    */
   public HighlightAreaModel(IHighlightModel highlightModel, List<RectF> textAreas) {
      this.highlightModel = highlightModel;
      this.textAreas = textAreas;
   }

   /**
    * Iterates textAreas directly, so an instance made with the no-argument constructor throws
    * NullPointerException here until the field is assigned.
    */
   public boolean contains(float x, float y) {
      for(RectF area : this.textAreas) {
         if(area.contains(x, y)) {
            return true;
         }
      }

      return false;
   }

   public IHighlightModel getHighlightModel() {
      return this.highlightModel;
   }

   public List<RectF> getTextAreas() {
      return this.textAreas;
   }
}
