/*
 * Holds four margin rectangles, one for each combination of one page or two pages with landscape
 * or portrait. Each starts at all zeros, is final, and is changed only in place through its setter
 * or through the RectF its getter returns.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.graphics.RectF;

public class PageMargins {
   public final RectF onePageLandscapeMargins = new RectF();
   public final RectF onePagePortraitMargins = new RectF();
   public final RectF twoPageLandscapeMargins = new RectF();
   public final RectF twoPagePortraitMargins = new RectF();

   public PageMargins() {
   }

   /**
    * Returns the live RectF, so the caller's edits change the stored margins.
    */
   public RectF getOnePageLandscapeMargins() {
      return this.onePageLandscapeMargins;
   }

   public RectF getOnePagePortraitMargins() {
      return this.onePagePortraitMargins;
   }

   public RectF getTwoPageLandscapeMargins() {
      return this.twoPageLandscapeMargins;
   }

   public RectF getTwoPagePortraitMargins() {
      return this.twoPagePortraitMargins;
   }

   /**
    * RectF.set stores the four values exactly as given, without reordering them; the other three
    * setters do the same for their own rectangles.
    */
   public void setOnePageLandscapeMargins(float left, float top, float right, float bottom) {
      this.onePageLandscapeMargins.set(left, top, right, bottom);
   }

   public void setOnePagePortraitMargins(float left, float top, float right, float bottom) {
      this.onePagePortraitMargins.set(left, top, right, bottom);
   }

   public void setTwoPageLandscapeMargins(float left, float top, float right, float bottom) {
      this.twoPageLandscapeMargins.set(left, top, right, bottom);
   }

   public void setTwoPagePortraitMargins(float left, float top, float right, float bottom) {
      this.twoPagePortraitMargins.set(left, top, right, bottom);
   }
}
