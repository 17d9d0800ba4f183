package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.AssetShaderProgram;

/**
 * Fills a link area with the link colour.
 * @see IDrawLinkProgram
 */
class DrawLinkProgram extends AssetShaderProgram implements IDrawLinkProgram {
    private final int uPVMatrix;
    private final int uColor;
    private final int aPosition;
    private final int aTexCoord;

    private DrawLinkProgram(Context context) {
        super(context, "sv2gl/vs_link", "sv2gl/fs_link");
        uPVMatrix = getUniformLocation("uPVMatrix");
        uColor = getUniformLocation("uColor");
        aPosition = getAttribLocation("aPosition");
        aTexCoord = getAttribLocation("aTexCoord");
    }

    public static IDrawLinkProgram newInstance(Context context) {
        return new DrawLinkProgram(context);
    }

    @Override
    public void release() {
        GLES20.glDisableVertexAttribArray(aPosition);
        // The shader may drop an attribute it never reads; its location is then -1.
        if (aTexCoord >= 0) {
            GLES20.glDisableVertexAttribArray(aTexCoord);
        }
    }

    @Override
    public void set_uPVMatrix(float[] value, int offset) {
        GLES20.glUniformMatrix4fv(uPVMatrix, 1, false, value, offset);
    }

    @Override
    public void set_uColor(float[] value, int offset) {
        GLES20.glUniform4fv(uColor, 1, value, offset);
    }

    /** Stride and offset are in floats. */
    @Override
    public void set_aPosition(int stride, int offset) {
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, stride * 4, offset * 4);
    }

    @Override
    public void set_aTexCoord(int stride, int offset) {
        if (aTexCoord >= 0) {
            GLES20.glEnableVertexAttribArray(aTexCoord);
            GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, stride * 4, offset * 4);
        }
    }
}
