/*
 * Declares the link-area shader. DrawUtils calls it in this order: useProgram, PV matrix, position
 * and texture-coordinate attributes, colour array, draw, then release.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import app.gl.ShaderProgram;

/**
 * リンク領域描画 Shaderクラスインタフェース.
 */
interface IDrawLinkProgram extends ShaderProgram {

    void setupShader(String vs, String fs);

    void useProgram();

    void release();

    void set_uPVMatrix(float[] value, int offset);

    void set_uColor(float[] value, int offset);

    void set_aPosition(int stride, int offset);

    void set_aTexCoord(int stride, int offset);

    int getUniformLocation(String name);

    int getAttribLocation(String name);
}
