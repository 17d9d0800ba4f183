/*
 * Vertex buffer for one page quad. The constructor fills four six-float vertices spanning -1 to 1.
 * setPageRect then rewrites each corner's x and y from a rectangle, keeps a copy of the rectangle
 * for the size getters, and uploads the buffer.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.graphics.RectF;
import android.opengl.GLES31;

import app.gl.FloatBufferUtil;

import java.nio.FloatBuffer;

import app.gl.VertexBuffer;

public class PageVBO extends VertexBuffer implements IPageVBO {
    private FloatBuffer mModelBuffer;

    private RectF mPageRect = new RectF();
    private float bitmapWidth;
    private float bitmapHeight;

    public PageVBO() {
        float[] coord = new float[] {
                -1f, -1f, 0f,
                0f, 0f, 1f, // left,bottom

                -1f, 1f, 0f,
                0f, 1f, 1f, // left,top

                1f, -1f, 0f,
                1f, 0f, 1f, // right,bottom

                1f, 1f, 0f,
                1f, 1f, 1f, // right,top

        };

        // convert to FloatBuffer
        mModelBuffer = FloatBufferUtil.createFloatBuffer(coord);
    }

    @Override
    public float getBitmapWidth() {
        return bitmapWidth;
    }

    @Override
    public float getBitmapHeight() {
        return bitmapHeight;
    }

    @Override
    public float getModelWidth() {
        return mPageRect.right - mPageRect.left;
    }

    @Override
    public float getModelHeight() {
        // Expects top above bottom, as in GL coordinates: top 1 and bottom -1 give 2. A rect using
        // Android's top-below convention would give a negative height.
        return mPageRect.top - mPageRect.bottom;
    }

    @Override
    public void setPageRect(RectF pageRect, float displayWidth, float displayHeight) {
        bitmapWidth = displayWidth;
        bitmapHeight = displayHeight;

        // RectF.set copies the values, so later edits to the caller's rect leave the getters
        // unchanged. Each vertex spans six floats, so indices 0/1, 6/7, 12/13 and 18/19 are the
        // x,y of vertices 0 to 3, and z and the last three floats keep the constructor's values.
        mPageRect.set(pageRect);

        // left top
        mModelBuffer.put(0, pageRect.left);
        mModelBuffer.put(1, pageRect.top);

        // left bottom
        mModelBuffer.put(6, pageRect.left);
        mModelBuffer.put(7, pageRect.bottom);

        // right top
        mModelBuffer.put(12, pageRect.right);
        mModelBuffer.put(13, pageRect.top);

        // right bottom
        mModelBuffer.put(18, pageRect.right);
        mModelBuffer.put(19, pageRect.bottom);

        // Runs on every call, so each setPageRect re-sends all 24 floats (4 vertices × 6).
        setData(mModelBuffer, 6, GLES31.GL_STATIC_DRAW);
    }


}
