/*
 * Wraps a single-colour shader. The constructor caches the matrix, colour and position locations,
 * and the setters write to them while the program is current. Only positions are read per vertex,
 * so release turns off just that one attribute array.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.AssetShaderProgram;

/**
 * 汎用単色描画 Shaderクラス.
 * @see IDrawWhitePageProgram
 */
class DrawWhitePageProgram extends AssetShaderProgram implements IDrawWhitePageProgram {
    private int uPVMatrix;
    private int uColor;
    private int aPosition;

    private DrawWhitePageProgram(Context context) {
        super(context, "vs_draw_white_page", "fs_draw_white_page");
        uPVMatrix = getUniformLocation("uPVMatrix");
        uColor = getUniformLocation("uColor");
        aPosition = getAttribLocation("aPosition");
    }

    /**
     * インスタンス生成.
     * @param context Context
     * @return インスタンス
     */
    public static DrawWhitePageProgram newInstance(Context context) {
        return new DrawWhitePageProgram(context);
    }

    @Override
    public void release() {
        GLES20.glDisableVertexAttribArray(aPosition);
    }

    @Override
    public void set_aPosition(int stride, int offset) {
        GLES20.glEnableVertexAttribArray(aPosition);
        // Each position is 3 floats. Stride and offset are float counts that are scaled to bytes
        // by 4.
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, stride * 4, offset * 4);
    }

    @Override
    public void set_uColor(float[] value, int offset) {
        // Reads 4 floats starting at offset in value, which form one vec4 colour.
        GLES20.glUniform4fv(uColor, 1, value, offset);
    }

    @Override
    public void set_uPVMatrix(float[] value, int offset) {
        GLES20.glUniformMatrix4fv(uPVMatrix, 1, false, value, offset);
    }
}
