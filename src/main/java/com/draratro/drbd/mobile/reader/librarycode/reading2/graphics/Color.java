/*
 * Holds one RGBA color as four floats kept in the 0–1 range, built from floats, from another
 * Color, from a packed Android ARGB int, or from a color string. Every constructor goes through a
 * set method, and every set path clamps, either in enforceBounds or in the per-channel setters.
 * toInt and toRGBInt pack the channels back into 8-bit ints, and toString prints them as hex. The
 * static block depends on WHITE being assigned first, because each parseColor call starts from new
 * Color(), which copies WHITE.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.graphics;

import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.Logger;

import math.MathUtils2;

public class Color {
   public static final Color WHITE = new Color(1.0F, 1.0F, 1.0F, 1.0F);
   public static final Color RED;
   /**
    * The channels are public and writable, so assigning them directly skips the clamping that the
    * set methods apply.
    */
   public float red;
   public float green;
   public float blue;
   public float alpha;

   // Only RED is kept; the other palette entries are built and discarded.
   static {
      new Color(0.0F, 0.0F, 0.0F, 1.0F);
      parseColor("#D3D3D3");
      parseColor("#777777");
      parseColor("#808080");
      parseColor("#708090");
      RED = parseColor("#FF0000");
      parseColor("#009900");
      parseColor("#00BFFFCC");
      parseColor("#002BB8");
      parseColor("#FFFF00");
      parseColor("#9F00C5");
      new Color(0.0F, 0.0F, 0.0F, 0.0F);
   }

   public Color() {
      this.set(WHITE);
   }

   public Color(int color) {
      this.set(color);
   }

   public Color(Color color) {
      this.set(color);
   }

   public Color(float red, float green, float blue) {
      this.set(red, green, blue, 1.0F);
   }

   public Color(float red, float green, float blue, float alpha) {
      this.set(red, green, blue, alpha);
   }

   /**
    * Clamps each channel into [0, 1], so red 1.3 becomes 1.0 and alpha -0.2 becomes 0.0. A NaN
    * value fails both comparisons and is kept as it is.
    */
   private void enforceBounds() {
      if(this.red < 0.0F) {
         this.red = 0.0F;
      } else if(this.red > 1.0F) {
         this.red = 1.0F;
      }

      if(this.green < 0.0F) {
         this.green = 0.0F;
      } else if(this.green > 1.0F) {
         this.green = 1.0F;
      }

      if(this.blue < 0.0F) {
         this.blue = 0.0F;
      } else if(this.blue > 1.0F) {
         this.blue = 1.0F;
      }

      if(this.alpha < 0.0F) {
         this.alpha = 0.0F;
      } else if(this.alpha > 1.0F) {
         this.alpha = 1.0F;
      }

   }

   /**
    * Delegates to MathUtils2.interpolate with end first and start in both the second and fourth
    * positions; the blend itself is computed there.
    */
   public static float interpolate(float start, float end, float fraction) {
      return MathUtils2.interpolate(end, start, fraction, start);
   }

   /**
    * Parses with Android's Color.parseColor, which returns a packed ARGB int, then scales each
    * 0–255 channel to 0–1. For example, "#80FF0000" gives alpha 128/255 ≈ 0.502 and red 1.0. Any
    * exception, such as an unknown name or a bad format, is logged, and a new copy of RED is
    * returned in place of the parsed color.
    */
   public static Color parseColor(String colorString) {
      try {
         int parsed = android.graphics.Color.parseColor(colorString);
         Color color = new Color();
         color.setRed(android.graphics.Color.red(parsed) / 255.0F);
         color.setGreen(android.graphics.Color.green(parsed) / 255.0F);
         color.setBlue(android.graphics.Color.blue(parsed) / 255.0F);
         color.setAlpha(android.graphics.Color.alpha(parsed) / 255.0F);
         return color;
      } catch (Exception e) {
         Logger.e("Color", "Unable to parse color: " + e.getMessage());
         return new Color(RED);
      }
   }

   public float alpha() {
      return this.alpha;
   }

   public float blue() {
      return this.blue;
   }

   public float green() {
      return this.green;
   }

   public float red() {
      return this.red;
   }

   /**
    * Forces alpha to fully opaque, whatever its previous value.
    */
   public void set(float red, float green, float blue) {
      this.red = red;
      this.green = green;
      this.blue = blue;
      this.alpha = 1.0F;
      this.enforceBounds();
   }

   public void set(float red, float green, float blue, float alpha) {
      this.red = red;
      this.green = green;
      this.blue = blue;
      this.alpha = alpha;
      this.enforceBounds();
   }

   /**
    * Each channel is divided by 255, so 0xFF maps to 1.0; the setters clamp, although these
    * quotients already lie in [0, 1].
    */
   public void set(int color) {
      this.setRed(android.graphics.Color.red(color) / 255.0F);
      this.setGreen(android.graphics.Color.green(color) / 255.0F);
      this.setBlue(android.graphics.Color.blue(color) / 255.0F);
      this.setAlpha(android.graphics.Color.alpha(color) / 255.0F);
   }

   /**
    * Copies the values, not the reference, so later changes to the source do not affect this
    * color.
    */
   public void set(Color color) {
      this.red = color.red;
      this.green = color.green;
      this.blue = color.blue;
      this.alpha = color.alpha;
      this.enforceBounds();
   }

   /**
    * Clamps to [0, 1] the same way enforceBounds does, but for this one channel only; the other
    * three setters follow the same pattern.
    */
   public void setAlpha(float value) {
      float clamped;
      if(value < 0.0F) {
         clamped = 0.0F;
      } else if(value > 1.0F) {
         clamped = 1.0F;
      } else {
         clamped = value;
      }

      this.alpha = clamped;
   }

   public void setBlue(float value) {
      float clamped;
      if(value < 0.0F) {
         clamped = 0.0F;
      } else if(value > 1.0F) {
         clamped = 1.0F;
      } else {
         clamped = value;
      }

      this.blue = clamped;
   }

   public void setGreen(float value) {
      float clamped;
      if(value < 0.0F) {
         clamped = 0.0F;
      } else if(value > 1.0F) {
         clamped = 1.0F;
      } else {
         clamped = value;
      }

      this.green = clamped;
   }

   public void setRed(float value) {
      float clamped;
      if(value < 0.0F) {
         clamped = 0.0F;
      } else if(value > 1.0F) {
         clamped = 1.0F;
      } else {
         clamped = value;
      }

      this.red = clamped;
   }

   /**
    * Packs the channels as ARGB, each rounded to 0–255; alpha 0.5 gives round(127.5) = 128, which
    * is 0x80 in the top byte. An opaque color sets the sign bit, so the int is negative.
    */
   public int toInt() {
      return Math.round(255.0F * this.alpha()) << 24 | Math.round(255.0F * this.red()) << 16 | Math.round(255.0F * this.green()) << 8 | Math.round(255.0F * this.blue());
   }

   /**
    * Same packing without the alpha byte, so the top 8 bits are zero and the result is never
    * negative.
    */
   public int toRGBInt() {
      return Math.round(255.0F * this.red()) << 16 | Math.round(255.0F * this.green()) << 8 | Math.round(255.0F * this.blue());
   }

   @Override
   public String toString() {
      String result;
      // Only an alpha of exactly 1.0 takes the six-digit form, with the alpha byte masked off;
      // opaque red prints "#FF0000", while red at alpha 0.5 prints "#80FF0000".
      if(this.alpha == 1.0F) {
         Object[] args = new Object[1];
         Integer rgb = Integer.valueOf(16777215 & this.toInt());
         args[0] = rgb;
         result = String.format("#%06X", args);
      } else {
         Object[] args = new Object[1];
         Integer argb = Integer.valueOf(this.toInt());
         args[0] = argb;
         result = String.format("#%08X", args);
      }

      return result;
   }
}
