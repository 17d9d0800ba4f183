/*
 * Keeps the on-screen page quad and picks texture coordinates that show a zoomed window of the
 * page. setScaleFactor turns scale, pivot and pan offset into a window kept inside 0..1 texture
 * space and writes the adjusted offset back; the setTexCoord methods only record a rectangle and
 * mark it dirty. applyTexCoord writes the buffer and uploads it, and does nothing until setup has
 * created the buffer.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.graphics.RectF;
import android.opengl.GLES20;

import app.gl.FloatBufferUtil;
import com.draratro.drbd.epubreader2.ZoomScaleFactor;

import math.MathUtils2;

import java.nio.FloatBuffer;

import logging.LogHolder;

import app.gl.VertexBuffer;

public class ScaledVBO extends VertexBuffer implements IScaledVBO {
  
  /**
   * Visible texture window as left, top, right, bottom in 0..1.
   */
  private RectF mTexCoord;
  private boolean bUpdateTexCoord;
  private float mScreenWidth;
  private float mScreenHeight;
  private float mBitmapWidth;
  private float mBitmapHeight;
  private FloatBuffer mVertexBuffer;
  /**
   * Triangle-strip order: bottom-left, top-left, bottom-right, top-right; v is flipped so the
   * texture's top (v = 0) appears at y = +1.
   */
  private static final float[] mVertexBufferData = new float[] {
    //x y z     u v     last component always 1
    0f+(-1f), 0f+(-1f), 0.0f,        0.0f, 1.0f,    1.0f,
    0f+(-1f), 0f+( 1f), 0.0f,        0.0f, 0.0f,    1.0f,
    0f+( 1f), 0f+(-1f), 0.0f,        1.0f, 1.0f,    1.0f,
    0f+( 1f), 0f+( 1f), 0.0f,        1.0f, 0.0f,    1.0f,
  };
  /**
   * Floats per record: x, y, z at 0-2, u, v at 3-4, the trailing 1 at 5.
   */
  private static final int mRecordStride = 6;

  private ScaledVBO() {
    mTexCoord = new RectF(0, 0, 1, 1);
    bUpdateTexCoord = false;
  }           

  public static ScaledVBO newInstance() {
    ScaledVBO instance = new ScaledVBO();
    return instance;
  }
  
  @Override
  public synchronized void applyTexCoord() {
    if (bUpdateTexCoord && mVertexBuffer != null) {
      float xParam = mBitmapWidth / mScreenWidth;
      float yParam = mBitmapHeight / mScreenHeight;
      mVertexBuffer.put(0, -xParam);
      mVertexBuffer.put(1, -yParam);
      mVertexBuffer.put(6, -xParam);
      mVertexBuffer.put(7, yParam);
      mVertexBuffer.put(12, xParam);
      mVertexBuffer.put(13, -yParam);
      mVertexBuffer.put(18, xParam);
      mVertexBuffer.put(19, yParam);
      float left = mTexCoord.left;
      float top = mTexCoord.top;
      float right = mTexCoord.right;
      float bottom = mTexCoord.bottom;

      mVertexBuffer.put(3, left);
      mVertexBuffer.put(4, bottom);
      mVertexBuffer.put(9, left);
      mVertexBuffer.put(10, top);
      mVertexBuffer.put(15, right);
      mVertexBuffer.put(16, bottom);
      mVertexBuffer.put(21, right);
      mVertexBuffer.put(22, top);
      setData(mVertexBuffer, mRecordStride, GLES20.GL_STATIC_DRAW);

      // Cleared only after the upload, so a skipped call keeps the change pending.
      bUpdateTexCoord = false;
    }
  }

  @Override
  public synchronized void setScaleFactor(ZoomScaleFactor zoomScaleFactor) {
    if (null != zoomScaleFactor) {
      // Pivot and last pan come in -1..1 and are mapped to 0..1 here, and back when stored.
      float fingerX = (zoomScaleFactor.getPivotX() + 1) / 2;
      float fingerY = (zoomScaleFactor.getPivotY() + 1) / 2;
      float offsetX = (zoomScaleFactor.getLastX() + 1) / 2;
      float offsetY = (zoomScaleFactor.getLastY() + 1) / 2;
      
      // pull the offset back inside [0, 1], at most three attempts per axis
      float testLeft;
      float testRight;
      int testCount = 3;
      boolean bAdjust;
      do {
        testCount--;
        bAdjust = false;
        // The window is 1/scale wide, starting at fingerX minus offsetX/scale. Example: scale 2,
        // fingerX 0.2, offsetX 0.8 gives left -0.2, so the offset is refitted against edge 0 and
        // the check repeats.
        testLeft = fingerX + (0 - offsetX) / zoomScaleFactor.getScale();
        if (testLeft < 0) {
          bAdjust = true;
          offsetX = MathUtils2.fitOffset(
              1, 
              zoomScaleFactor.getScale(), 
              0, 
              fingerX * zoomScaleFactor.getScale());
        }
        testRight = fingerX + (1 - offsetX) / zoomScaleFactor.getScale();
        if (testRight > 1) {
          bAdjust = true;
          offsetX = MathUtils2.fitOffset(
              1,
              zoomScaleFactor.getScale(),
              1,
              fingerX * zoomScaleFactor.getScale());
        }
      } while (bAdjust && testCount > 0);
      Object[] logObjs = {testCount};
      LogHolder.log(logObjs);
      // Stores the refitted offset so the next call pans from the adjusted position.
      zoomScaleFactor.setLastX(offsetX * 2 - 1);
      
      float testTop;
      float testBottom;
      testCount = 3;
      do {
        testCount--;
        bAdjust = false;
        testTop = fingerY + (0 - offsetY) / zoomScaleFactor.getScale();
        if (testTop < 0) {
          bAdjust = true;
          offsetY = MathUtils2.fitOffset(
              1, 
              zoomScaleFactor.getScale(), 
              0, 
              fingerY * zoomScaleFactor.getScale());
        }
        testBottom = fingerY + (1 - offsetY) / zoomScaleFactor.getScale();
        if (testBottom > 1) {
          bAdjust = true;
          offsetY = MathUtils2.fitOffset(
              1,
              zoomScaleFactor.getScale(),
              1,
              fingerY * zoomScaleFactor.getScale());
        }
      } while (bAdjust && testCount > 0);
      Object[] logObjs2 = {testCount};
      LogHolder.log(logObjs2);
      zoomScaleFactor.setLastY(offsetY * 2 - 1);

      setTexCoord(testLeft, testTop, testRight, testBottom);
    } else {
      // Without a zoom the whole texture is shown.
      setTexCoord(0, 0, 1, 1);
    }
  }

  @Override
  public void setTexCoord(float left, float top, float right, float bottom) {
    mTexCoord.set(left, top, right, bottom);
    bUpdateTexCoord = true;
  }
  
  /**
   * Screen and bitmap sizes are made equal so the quad fills clip space; the buffer is rebuilt
   * from the template and uploaded at once.
   */
  @Override
  public void setup(float width, float height) {
    mScreenWidth = width;
    mScreenHeight = height;
    mBitmapWidth = width;
    mBitmapHeight = height;
    mVertexBuffer = FloatBufferUtil.createFloatBuffer(mVertexBufferData);
    bUpdateTexCoord = true;
    applyTexCoord();
  }

  @Override
  public void setTexCoord(float[] rectFloat, int offset) {
    // A short array keeps the previous rectangle but still marks it dirty, so the same window is
    // uploaded again.
    if (rectFloat.length >= offset + 4) {
      mTexCoord.set(rectFloat[offset], rectFloat[offset+1], rectFloat[offset+2], rectFloat[offset+3]);
    }
    bUpdateTexCoord = true;
  }
}
