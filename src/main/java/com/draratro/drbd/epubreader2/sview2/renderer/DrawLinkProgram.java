package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Fills a link area with the link colour.
 * @see IDrawLinkProgram
 */
class DrawLinkProgram extends PositionTexCoordProgram implements IDrawLinkProgram {
    private final int uColor;

    private DrawLinkProgram(Context context) {
        super(context, "sv2gl/vs_link", "sv2gl/fs_link");
        uColor = getUniformLocation("uColor");
    }

    public static IDrawLinkProgram newInstance(Context context) {
        return new DrawLinkProgram(context);
    }

    @Override
    public void release() {
        GLES20.glDisableVertexAttribArray(aPosition);
        // The shader may drop an attribute it never reads; its location is then -1.
        if (aTexCoord >= 0) {
            // Passing -1 here would raise a GL error, hence the guard.
            GLES20.glDisableVertexAttribArray(aTexCoord);
        }
    }

    @Override
    public void set_uColor(float[] value, int offset) {
        // Four floats, RGBA, from offset.
        GLES20.glUniform4fv(uColor, 1, value, offset);
    }

    @Override
    public void set_aTexCoord(int stride, int offset) {
        // Same guard as in release, for the same -1 location.
        if (aTexCoord >= 0) {
            setFloatAttribPointer(aTexCoord, 2, stride, offset);
        }
    }
}
