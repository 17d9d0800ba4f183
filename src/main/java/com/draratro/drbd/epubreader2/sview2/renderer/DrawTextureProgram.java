/*
 * Wraps a texture-drawing shader: the constructor passes the vertex and fragment shader names to
 * the superclass and caches every uniform and attribute location once, and each setter writes to a
 * cached location. Callers make the program current, set the matrix, texture unit, diffuse value
 * and both vertex attributes, draw, and then call release to turn the attribute arrays off again.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.AssetShaderProgram;

/**
 * テクスチャ描画 Shaderクラス.
 * @see IDrawTextureProgram
 */
class DrawTextureProgram extends AssetShaderProgram implements IDrawTextureProgram {
    private int uTex;
    private int uPVMatrix;
    private int uDiffuseColor;
    private int aPosition;
    private int aTexCoord;

    private DrawTextureProgram(Context context) {
        super(context, "vs_draw_texture", "fs_draw_texture");

        uTex = getUniformLocation("uTex");
        uPVMatrix = getUniformLocation("uPVMatrix");
        uDiffuseColor = getUniformLocation("uDiffuseColor");
        aPosition = getAttribLocation("aPosition");
        aTexCoord = getAttribLocation("aTexCoord");
    }

    /**
     * インスタンス生成.
     * @param context Context
     * @return 生成インスタンス
     */
    public static IDrawTextureProgram newInstance(Context context) {
        return new DrawTextureProgram(context);
    }

    @Override
    public void release() {
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
    }

    @Override
    public void set_aPosition(int stride, int offset) {
        GLES20.glEnableVertexAttribArray(aPosition);
        // Stride and offset arrive as float counts and are multiplied by 4 to give bytes, so
        // stride 5 with offset 3 becomes a 20-byte stride and a 12-byte start. Each position reads
        // 3 floats.
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, stride * 4, offset * 4);
    }

    @Override
    public void set_aTexCoord(int stride, int offset) {
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, stride * 4, offset * 4);
    }

    @Override
    public void set_uDiffuseColor(float diffuseColor) {
        // This is a single float, not a colour vector, and the program must be current when it is
        // set.
        GLES20.glUniform1f(uDiffuseColor, diffuseColor);
    }

    @Override
    public void set_uPVMatrix(float[] matrix, int offset) {
        GLES20.glUniformMatrix4fv(uPVMatrix, 1, false, matrix, offset);
    }

    @Override
    public void set_uTex(int texUnit) {
        GLES20.glUniform1i(uTex, texUnit);
    }
}
