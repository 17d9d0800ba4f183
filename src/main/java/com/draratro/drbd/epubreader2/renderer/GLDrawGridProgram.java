/*
 * Draws a thin cross through the centre of the viewport. A full-screen quad is rasterised, and the
 * fragment shader keeps the colour only where x or y lies within 0.002 of zero.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.opengl.GLES20;

import app.gl.FloatBufferUtil;

import java.nio.FloatBuffer;

import app.gl.GlShaderProgram;

public class GLDrawGridProgram extends GlShaderProgram {

    private static final String kVertexShader =
        "precision highp float;\n" +
        "attribute vec4 aPosition;\n" +
        "varying vec4 vPosition;\n" +
        "void main(){\n" +
        "   vPosition = aPosition;\n" +
        "   gl_Position = aPosition;\n" +
        "}\n";

    /**
     * k0 is 1 from -0.002 upward and k1 is 1 from 0.002 upward, so each product is 1 only in
     * [-0.002, 0.002). For example, x = 0.001 gives 1 * (1 - 0) = 1. Where the two lines cross,
     * the colour is added twice.
     */
    private static final String kFragmentShader =
        "precision highp float;\n" +
        "uniform vec4 uColor;\n" +
        "varying vec4 vPosition;\n" +
        "void main(){\n" +
        "   vec2 pp = vec2(vPosition.x, vPosition.y);\n" +
        "   vec2 k0 = step(-0.002, pp);\n" +
        "   vec2 k1 = step( 0.002, pp);\n" +
        "   gl_FragColor = ((k0.x * (1.0-k1.x)) + (k0.y * (1.0-k1.y))) * uColor;\n" +
        "}\n";

    private int   aPosition;
    private int   uColor;

    private FloatBuffer mModelBuf =
            FloatBufferUtil.createFloatBuffer(new float[]{
              -1,1,0,
              -1,-1,0,
              1,1,0,
              1,-1,0
          });
    private float[] color = {0,0.7f,1,1};

    private GLDrawGridProgram(String vs,String fs) {
        super(vs,fs);
        aPosition = getAttribLocation( "aPosition");
        uColor = getUniformLocation("uColor");
    }

    public static GLDrawGridProgram newInstance() {
        return new GLDrawGridProgram(kVertexShader,kFragmentShader);
    }

    public void draw() {
        useProgram();

        GLES20.glEnableVertexAttribArray(aPosition);
        // Reads straight from the client-side buffer; stride 0 means tightly packed 3-float
        // positions.
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 0, mModelBuf);
        GLES20.glUniform4fv(uColor,1,color,0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(aPosition);
    }
}
