/*
 * Concrete, mutable mask that implements IMaskModel and adds setters for every field.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import com.draratro.drbd.mobile.reader.librarycode.reading2.graphics.Color;
import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.ILocationModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.IMaskModel;

public class MaskModel implements IMaskModel {
   /**
    * Starts as opaque white, because the no-argument Color constructor copies WHITE. The field is
    * final, so setColor copies values into it, while getColor returns this live instance.
    */
   public final Color color = new Color();
   public String id;
   public ILocationModel locationEnd;
   public ILocationModel locationStart;
   /**
    * The current visibility, which setVisible changes. It is kept apart from initiallyVisible,
    * which records the starting state and only changes through setInitiallyVisible.
    */
   public boolean visible;
   public boolean initiallyVisible;

   public MaskModel() {
   }

   @Override
   public Color getColor() {
      return this.color;
   }

   @Override
   public String getId() {
      return this.id;
   }

   @Override
   public ILocationModel getLocationEnd() {
      return this.locationEnd;
   }

   @Override
   public ILocationModel getLocationStart() {
      return this.locationStart;
   }

   @Override
   public boolean isVisible() {
      return this.visible;
   }

   /**
    * Copies the given channels, which Color.set clamps to [0, 1], so later changes to the argument
    * do not affect this mask.
    */
   public void setColor(Color color) {
      this.color.set(color);
   }

   public void setId(String id) {
      this.id = id;
   }

   public void setInitiallyVisible(boolean initiallyVisible) {
      this.initiallyVisible = initiallyVisible;
   }

   /**
    * Stores the location reference as given; no copy is made, even though ILocationModel offers
    * createCopy.
    */
   public void setLocationEnd(ILocationModel locationEnd) {
      this.locationEnd = locationEnd;
   }

   public void setLocationStart(ILocationModel locationStart) {
      this.locationStart = locationStart;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   @Override
   public boolean wasInitiallyVisible() {
      return this.initiallyVisible;
   }
}
