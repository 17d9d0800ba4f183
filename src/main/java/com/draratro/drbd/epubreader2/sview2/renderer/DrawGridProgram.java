package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import app.gl.AssetShaderProgram;
import app.gl.FloatBufferUtil;

/**
 * Draws thin crosshair lines along the x = 0 and y = 0 axes of the whole screen.
 * @see IDrawGridProgram
 */
class DrawGridProgram extends AssetShaderProgram implements IDrawGridProgram {
    /**
     * RGBA.
     */
    private static final float[] kColor = {0.0f, 0.7f, 1.0f, 1.0f};

    /**
     * Full-screen quad in normalized device coordinates as a triangle strip; draw applies no
     * matrix.
     */
    private final FloatBuffer mModelBuf = FloatBufferUtil.createFloatBuffer(new float[] {
            -1, 1, 0,
            -1, -1, 0,
            1, 1, 0,
            1, -1, 0
    });
    private final int aPosition;
    private final int uColor;

    private DrawGridProgram(Context context) {
        super(context, "sv2gl/vs_grid", "sv2gl/fs_grid");
        aPosition = getAttribLocation("aPosition");
        uColor = getUniformLocation("uColor");
    }

    public static IDrawGridProgram newInstance(Context context) {
        return new DrawGridProgram(context);
    }

    @Override
    public void draw() {
        useProgram();
        GLES20.glEnableVertexAttribArray(aPosition);
        // Stride 0 means tightly packed 3-float positions read from the client buffer.
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 0, mModelBuf);
        GLES20.glUniform4fv(uColor, 1, kColor, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabled so the array stays off for later programs.
        GLES20.glDisableVertexAttribArray(aPosition);
    }
}
