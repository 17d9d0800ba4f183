package com.draratro.drbd.epubreader2.sview2;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import app.gl.FloatBufferUtil;
import app.gl.VertexBuffer;

/**
 * The dog-ear (bookmark corner) quad, width by height in model units with its left-bottom corner
 * at the origin; 4 vertices of { x, y, z, s, t } in strip order.
 */
public class DogEarVBO extends VertexBuffer implements IDogEarVBO {
    private static final int kStride = 5;

    /**
     * Texture coordinates are fixed here; setSize writes only the positions, and the other ones
     * stay 0.
     */
    private final FloatBuffer mModelBuffer = FloatBufferUtil.createFloatBuffer(new float[] {
            0f, 0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f, 1f,
            0f, 0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f, 1f,
    });
    private float mWidth;
    private float mHeight;

    private DogEarVBO() {
    }

    public static IDogEarVBO newInstance() {
        return new DogEarVBO();
    }

    @Override
    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
        // Vertex i starts at float i*5: 6 is the y of vertex 1, 10 the x of vertex 2, and 15 and
        // 16 the x and y of vertex 3.
        mModelBuffer.put(6, height);
        mModelBuffer.put(10, width);
        mModelBuffer.put(15, width);
        mModelBuffer.put(16, height);
        // Each call uploads the whole buffer again.
        setData(mModelBuffer, kStride, GLES20.GL_STATIC_DRAW);
    }

    @Override
    public float width() {
        return mWidth;
    }

    @Override
    public float height() {
        return mHeight;
    }
}
