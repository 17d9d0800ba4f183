package com.draratro.drbd.epubreader2.sview2;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import app.gl.AssetShaderProgram;
import app.gl.FloatBufferUtil;

/**
 * Draws the magnifier lens: a rectangle of the screen snapshot texture around the focus point,
 * enlarged by the zoom factor. Focus and offsets are in texture space (0..1, y upward); the lens
 * size is given as fractions of the screen and its centre is the focus moved by the offsets.
 */
public class MagnifyProgram extends AssetShaderProgram {
    private final int uTex;
    private final int aPosition;
    private final int aTexCoord;
    /**
     * Holds the 16 floats of the quad.
     */
    private final FloatBuffer mVertices = FloatBufferUtil.allocateFloatBuffer(4 * 4 * 4);

    private MagnifyProgram(Context context) {
        super(context, "sv2gl/vs_magnify", "sv2gl/fs_magnify");
        uTex = getUniformLocation("uTex");
        aPosition = getAttribLocation("aPosition");
        aTexCoord = getAttribLocation("aTexCoord");
    }

    public static MagnifyProgram newInstance(Context context) {
        return new MagnifyProgram(context);
    }

    public void draw(int textureName, float focusX, float focusY, float zoomFactor,
                     float widthRatio, float heightRatio, float offsetX, float offsetY) {
        // Lens corners go from 0..1 to normalized device coordinates by *2-1, e.g. 0.75 becomes
        // 0.5.
        float halfW = widthRatio / 2.0f;
        float halfH = heightRatio / 2.0f;
        // Only the lens is moved by the offsets; the texture is still sampled around the focus.
        float centerX = focusX + offsetX;
        float centerY = focusY + offsetY;
        // The sampled area is the lens size divided by the zoom: a lens width of 0.4 at zoom 2
        // samples 0.2 of the texture.
        float texHalfW = halfW / zoomFactor;
        float texHalfH = halfH / zoomFactor;
        // { x, y, s, t } for left-bottom, left-top, right-bottom, right-top.
        float[] quad = {
                (centerX - halfW) * 2 - 1, (centerY - halfH) * 2 - 1, focusX - texHalfW, focusY - texHalfH,
                (centerX - halfW) * 2 - 1, (centerY + halfH) * 2 - 1, focusX - texHalfW, focusY + texHalfH,
                (centerX + halfW) * 2 - 1, (centerY - halfH) * 2 - 1, focusX + texHalfW, focusY - texHalfH,
                (centerX + halfW) * 2 - 1, (centerY + halfH) * 2 - 1, focusX + texHalfW, focusY + texHalfH,
        };
        // Rewound so that every draw overwrites the quad from the start.
        mVertices.position(0);
        mVertices.put(quad);

        useProgram();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
        GLES20.glUniform1i(uTex, 0);
        // The client-side attribute pointer starts at the buffer position; the stride of 16 bytes
        // is 4 floats per vertex.
        mVertices.position(0);
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, mVertices);
        // Position 2 makes the texture coordinates start at s of the first vertex.
        mVertices.position(2);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 16, mVertices);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabled again so the arrays stay off for whatever draws next.
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
    }
}
