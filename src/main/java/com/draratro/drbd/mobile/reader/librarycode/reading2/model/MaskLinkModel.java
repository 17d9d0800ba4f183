/*
 * Describes a mask link by an id, a polygon string and an on/off toggled state that starts false.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;

public class MaskLinkModel {
   public String id;
   public String polygon;
   public boolean toggled = false;

   public MaskLinkModel() {
   }

   public String getId() {
      return this.id;
   }

   public String getPolygon() {
      return this.polygon;
   }

   public boolean isToggled() {
      return this.toggled;
   }

   public void setId(String id) {
      this.id = id;
   }

   public void setLifetime(ReadingEnums.MaskLifeTime lifetime) {
   }

   public void setPolygon(String polygon) {
      this.polygon = polygon;
   }

   /**
    * XOR with true flips the flag, so two calls bring it back: false, then true, then false.
    */
   public void toggle() {
      this.toggled ^= true;
   }
}
