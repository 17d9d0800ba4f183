/*
 * Declares a vertex buffer for OMF pages that, besides the VertexData calls, takes screen and
 * bitmap sizes with a fit option and reports back the model, screen and bitmap sizes and the
 * scale.
 */
package com.draratro.drbd.epubreader2.sview;

import androidx.annotation.IntDef;

import app.gl.VertexData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.FloatBuffer;

interface IOmfVBO extends VertexData {

    /**
     * A lint-only marker whose accepted fit options are kFitToWidth and kFitToHeight.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({kFitToWidth, kFitToHeight})
    @interface PageOption {
    }

    int kFitToWidth = 1;
    int kFitToHeight = 2;

    @Override
    void setData(FloatBuffer buffer, int stride, int elements);

    int startIndex();

    @Override
    int stride();

    @Override
    int counts();

    void setSize(float scWidth, float scHeight, float bmWidth, float bmHeight, @PageOption int pageOption);

    /**
     * Overload that takes an extra vScale value.
     */
    void setSize(float scWidth, float scHeight, float bmWidth, float bmHeight, @PageOption int pageOption, float vScale);

    @Override
    void bind();

    @Override
    void unbind();

    float getModelWidth();

    float getModelHeight();

    float getScreenWidth();

    float getScreenHeight();

    float getBitmapWidth();

    float getBitmapHeight();

    float getScale();
}
