package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.AssetShaderProgram;

/**
 * What the sview2 programs that draw a quad from a VBO of positions and texture coordinates
 * (DrawDogEarProgram, DrawPageTextureProgram, DrawLinkProgram) share: the projection-view matrix,
 * the two attributes and their setters.
 */
abstract class PositionTexCoordProgram extends AssetShaderProgram {
    protected final int uPVMatrix;
    protected final int aPosition;
    protected final int aTexCoord;

    protected PositionTexCoordProgram(Context context, String vertexShaderPath, String fragmentShaderPath) {
        super(context, vertexShaderPath, fragmentShaderPath);
        // Locations are looked up once, so these names must match the shader sources.
        uPVMatrix = getUniformLocation("uPVMatrix");
        aPosition = getAttribLocation("aPosition");
        aTexCoord = getAttribLocation("aTexCoord");
    }

    /**
     * Disables both attribute arrays after drawing, so the next program does not inherit them.
     */
    public void release() {
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
    }

    public void set_uPVMatrix(float[] value, int offset) {
        setUniformMatrix4(uPVMatrix, value, offset);
    }

    /** Stride and offset are in floats. */
    public void set_aPosition(int stride, int offset) {
        // Three floats per position and two per texture coordinate; the VBO layout must match.
        setFloatAttribPointer(aPosition, 3, stride, offset);
    }

    public void set_aTexCoord(int stride, int offset) {
        setFloatAttribPointer(aTexCoord, 2, stride, offset);
    }
}
