/*
 * Pairs a margin rectangle with a preferDefault flag, which default to an empty Rect and true. The
 * constructor, set and setRect all copy coordinates into the object's own final Rect, and equals
 * compares both parts by value.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.graphics.Rect;

import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.MathUtils;

public class ContentMargins {
   /**
    * This Rect is final and owned by this object, but getRect hands out this same instance, so
    * changing the returned Rect changes these margins.
    */
   public final Rect rect = new Rect();
   public boolean preferDefault = true;

   public ContentMargins() {
   }

   public ContentMargins(Rect rect, boolean preferDefault) {
      this.rect.set(rect);
      this.preferDefault = preferDefault;
   }

   @Override
   public boolean equals(Object other) {
      // Null and foreign types give false. Otherwise two margins are equal when Rect.equals
      // matches all four coordinates and the flags agree.
      if(other == null) {
         return false;
      } else if(this == other) {
         return true;
      } else if(other instanceof ContentMargins) {
         return this.rect.equals(((ContentMargins)other).rect) && this.preferDefault == ((ContentMargins)other).preferDefault;
      } else {
         return false;
      }
   }

   public boolean getPreferDefault() {
      return this.preferDefault;
   }

   public Rect getRect() {
      return this.rect;
   }

   /**
    * Copies the other margins field by field, so the two objects stay independent afterwards.
    */
   public void set(ContentMargins margins) {
      this.rect.set(margins.rect);
      this.preferDefault = margins.preferDefault;
   }

   public void setPreferDefault(boolean preferDefault) {
      this.preferDefault = preferDefault;
   }

   public void setRect(Rect rect) {
      this.rect.set(rect);
   }

   @Override
   public String toString() {
      String rectString = MathUtils.flattenToString(this.rect);
      StringBuilder builder = (new StringBuilder()).append(rectString).append(" ").append("preferDefault:");
      boolean preferDefault = this.preferDefault;
      return builder.append(preferDefault).toString();
   }
}
