package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Draws an area texture such as the dog-ear; the area matrix places the quad and is the identity
 * until set.
 * @see IDrawDogEarProgram
 */
class DrawDogEarProgram extends PositionTexCoordProgram implements IDrawDogEarProgram {
    private final int uTex;
    private final int uAreaMatrix;

    private DrawDogEarProgram(Context context) {
        super(context, "sv2gl/vs_dog_ear", "sv2gl/fs_dog_ear");

        uTex = getUniformLocation("uTex");
        uAreaMatrix = getUniformLocation("uAreaMatrix");

        // Set at construction so that drawing before set_uAreaMatrix applies no transform.
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        // A uniform is set on the program in use, so useProgram must come first.
        useProgram();
        set_uAreaMatrix(identity, 0);
    }

    public static IDrawDogEarProgram newInstance(Context context) {
        return new DrawDogEarProgram(context);
    }

    @Override
    public void set_uTex(int texUnit) {
        // A texture unit index, not a texture name.
        GLES20.glUniform1i(uTex, texUnit);
    }

    @Override
    public void set_uAreaMatrix(float[] value, int offset) {
        setUniformMatrix4(uAreaMatrix, value, offset);
    }
}
