package app.gl;

import android.graphics.Bitmap;

/**
 * An OpenGL texture that can be filled from a bitmap.
 */
public interface TextureSource {

  /**
   * GL texture name this source fills.
   */
  int getTexId();

  void setBitmap(Bitmap bitmap);

  void setBitmap(Bitmap bitmap, int magFilter, int minFilter);
}
