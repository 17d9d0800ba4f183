package com.draratro.drbd.epubreader2.sview2.renderer;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

import java.nio.FloatBuffer;

import app.gl.FloatBufferUtil;
import app.gl.VertexBuffer;

/**
 * The quad of one tap area on a page, 4 vertices of { x, y, z, s, t } in strip order left-bottom,
 * left-top, right-bottom, right-top. The area is given in bitmap pixels (y downward) and placed
 * on the page rectangle in model coordinates (y upward).
 */
class AreaVBO extends VertexBuffer implements IAreaVBO {
    private static final int kStride = 5;

    private final FloatBuffer mModelBuffer = FloatBufferUtil.createFloatBuffer(new float[] {
            0f, 0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f, 1f,
            0f, 0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f, 1f,
    });

    /**
     * bitmapWidth and bitmapHeight are the size of the page bitmap the area's coordinates refer
     * to.
     */
    @Override
    public void setArea(RectF pageArea, ISv2Area area, float bitmapWidth, float bitmapHeight) {
        // Bitmap pixels to model units, e.g. a page 2 units wide with a 1000 px bitmap gives
        // 0.002; the bitmap size must not be 0.
        float scaleX = (pageArea.right - pageArea.left) / bitmapWidth;
        // Top minus bottom, because model y runs upward.
        float scaleY = (pageArea.top - pageArea.bottom) / bitmapHeight;
        float left = pageArea.left + area.getLeft() * scaleX;
        float right = pageArea.left + area.getRight() * scaleX;
        // Bitmap y is measured down from the page top, so it is subtracted from the page's top.
        float top = pageArea.top - area.getTop() * scaleY;
        float bottom = pageArea.top - area.getBottom() * scaleY;

        // Only positions are written; the texture coordinates stay as initialised.
        mModelBuffer.put(0, left);
        mModelBuffer.put(1, bottom);
        mModelBuffer.put(5, left);
        mModelBuffer.put(6, top);
        mModelBuffer.put(10, right);
        mModelBuffer.put(11, bottom);
        mModelBuffer.put(15, right);
        mModelBuffer.put(16, top);

        // All four vertices are uploaded on each call.
        setData(mModelBuffer, kStride, GLES20.GL_DYNAMIC_DRAW);
    }
}
