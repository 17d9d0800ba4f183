package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.AssetShaderProgram;

/**
 * Fills a tap area with a plain colour.
 * @see IDrawTapAreaProgram
 */
class DrawTapAreaProgram extends AssetShaderProgram implements IDrawTapAreaProgram {
    private final int uColor;
    private final int uPVMatrix;
    private final int aPosition;

    private DrawTapAreaProgram(Context context) {
        super(context, "sv2gl/vs_tap_area", "sv2gl/fs_tap_area");
        uColor = getUniformLocation("uColor");
        uPVMatrix = getUniformLocation("uPVMatrix");
        aPosition = getAttribLocation("aPosition");
    }

    public static IDrawTapAreaProgram newInstance(Context context) {
        return new DrawTapAreaProgram(context);
    }

    @Override
    public void release() {
        // Only the position attribute is used; this program has no texture coordinates.
        GLES20.glDisableVertexAttribArray(aPosition);
    }

    @Override
    public void set_uColor(float[] color, int offset) {
        GLES20.glUniform4fv(uColor, 1, color, offset);
    }

    @Override
    public void set_uPVMatrix(float[] matrix, int offset) {
        // 16 floats in column-major order from offset.
        setUniformMatrix4(uPVMatrix, matrix, offset);
    }

    /** Stride and offset are in floats, as the callers pass the VBO's stride and 0. */
    @Override
    public void set_aPosition(int stride, int offset) {
        // 3 components, the x, y and z at the head of each 5-float VBO vertex.
        setFloatAttribPointer(aPosition, 3, stride, offset);
    }
}
