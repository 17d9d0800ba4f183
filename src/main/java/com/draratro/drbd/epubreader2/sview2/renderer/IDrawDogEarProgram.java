/*
 * Declares setup, activation and release for a dog-ear shader. It also declares setters for the
 * texture unit, area matrix and PV matrix uniforms, and for the position and texture-coordinate
 * attributes.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import app.gl.ShaderProgram;

/**
 * 端折り描画 Shaderクラスインタフェース.
 */
public interface IDrawDogEarProgram extends ShaderProgram {
    public void setupShader(String vert, String frag);

    public void useProgram();

    public void release();

    public void set_uTex(int texUnit);

    public void set_uAreaMatrix(float[] value, int offset);

    public void set_uPVMatrix(float[] value, int offset);

    public void set_aPosition(int stride, int offset);

    public void set_aTexCoord(int stride, int offset);

    public int getUniformLocation(String name);

    public int getAttribLocation(String name);
}
