package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Draws a page bitmap texture; with the mark flag set its edges are marked.
 * @see IDrawPageTextureProgram
 */
class DrawPageTextureProgram extends PositionTexCoordProgram implements IDrawPageTextureProgram {
    private final int uTex;
    private final int uBitmapSize;
    private final int uMarkFlag;

    private DrawPageTextureProgram(Context context) {
        super(context, "sv2gl/vs_page_texture", "sv2gl/fs_page_texture");

        uTex = getUniformLocation("uTex");
        uBitmapSize = getUniformLocation("uBitmapSize");
        uMarkFlag = getUniformLocation("uMarkFlag");
    }

    public static IDrawPageTextureProgram newInstance(Context context) {
        return new DrawPageTextureProgram(context);
    }

    @Override
    public void set_uBitmapSize(int width, int height) {
        // The int sizes are sent as floats to a two-component uniform.
        GLES20.glUniform2f(uBitmapSize, width, height);
    }

    @Override
    public void set_uTex(int texUnit) {
        // A texture unit index, not a texture name.
        GLES20.glUniform1i(uTex, texUnit);
    }

    @Override
    public void set_uMarkFlag(int flag) {
        // An int uniform; like the other setters it applies to the program in use.
        GLES20.glUniform1i(uMarkFlag, flag);
    }
}
