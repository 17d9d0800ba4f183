package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.AssetShaderProgram;

/**
 * Draws a page bitmap texture; with the mark flag set its edges are marked.
 * @see IDrawPageTextureProgram
 */
class DrawPageTextureProgram extends AssetShaderProgram implements IDrawPageTextureProgram {
    private final int uTex;
    private final int uPVMatrix;
    private final int uBitmapSize;
    private final int uMarkFlag;
    private final int aPosition;
    private final int aTexCoord;

    private DrawPageTextureProgram(Context context) {
        super(context, "sv2gl/vs_page_texture", "sv2gl/fs_page_texture");

        uTex = getUniformLocation("uTex");
        uPVMatrix = getUniformLocation("uPVMatrix");
        uBitmapSize = getUniformLocation("uBitmapSize");
        uMarkFlag = getUniformLocation("uMarkFlag");
        aPosition = getAttribLocation("aPosition");
        aTexCoord = getAttribLocation("aTexCoord");
    }

    public static IDrawPageTextureProgram newInstance(Context context) {
        return new DrawPageTextureProgram(context);
    }

    @Override
    public void release() {
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
    }

    @Override
    public void set_uBitmapSize(int width, int height) {
        GLES20.glUniform2f(uBitmapSize, width, height);
    }

    @Override
    public void set_uTex(int texUnit) {
        GLES20.glUniform1i(uTex, texUnit);
    }

    @Override
    public void set_uMarkFlag(int flag) {
        GLES20.glUniform1i(uMarkFlag, flag);
    }

    @Override
    public void set_uPVMatrix(float[] value, int offset) {
        GLES20.glUniformMatrix4fv(uPVMatrix, 1, false, value, offset);
    }

    /** Stride and offset are in floats. */
    @Override
    public void set_aPosition(int stride, int offset) {
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, stride * 4, offset * 4);
    }

    @Override
    public void set_aTexCoord(int stride, int offset) {
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, stride * 4, offset * 4);
    }
}
