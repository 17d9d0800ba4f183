/*
 * Vertex data for one page quad. setPageRect sets its corners and records a bitmap size, and the
 * getters report that bitmap size and the quad's model width and height; PageVBO implements it.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.graphics.RectF;

import java.nio.FloatBuffer;

import app.gl.VertexData;

public interface IPageVBO extends VertexData {
    @Override
    void bind();
    @Override
    void unbind();
    int startIndex();
    @Override
    int counts();
    @Override
    int stride();
    @Override
    void setData(FloatBuffer data, int offset, int usage);

    void setPageRect(RectF pageRect, float bitmapWidth, float bitmapHeight);

    float getBitmapWidth();
    float getBitmapHeight();
    float getModelWidth();
    float getModelHeight();

}
