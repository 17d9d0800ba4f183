package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.gl.AssetShaderProgram;

/**
 * Draws an area texture such as the dog-ear; the area matrix places the quad and is the identity
 * until set.
 * @see IDrawDogEarProgram
 */
class DrawDogEarProgram extends AssetShaderProgram implements IDrawDogEarProgram {
    private final int uTex;
    private final int uAreaMatrix;
    private final int uPVMatrix;
    private final int aPosition;
    private final int aTexCoord;

    private DrawDogEarProgram(Context context) {
        super(context, "sv2gl/vs_dog_ear", "sv2gl/fs_dog_ear");

        uTex = getUniformLocation("uTex");
        uAreaMatrix = getUniformLocation("uAreaMatrix");
        uPVMatrix = getUniformLocation("uPVMatrix");
        aPosition = getAttribLocation("aPosition");
        aTexCoord = getAttribLocation("aTexCoord");

        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        useProgram();
        set_uAreaMatrix(identity, 0);
    }

    public static IDrawDogEarProgram newInstance(Context context) {
        return new DrawDogEarProgram(context);
    }

    @Override
    public void release() {
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
    }

    @Override
    public void set_uTex(int texUnit) {
        GLES20.glUniform1i(uTex, texUnit);
    }

    @Override
    public void set_uAreaMatrix(float[] value, int offset) {
        GLES20.glUniformMatrix4fv(uAreaMatrix, 1, false, value, offset);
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
