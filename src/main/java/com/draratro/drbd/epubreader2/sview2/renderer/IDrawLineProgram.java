/*
 * Declares a package-private line shader with setup, activation and release, a PV matrix, and a
 * position attribute. The line colour is passed as four separate floats rather than as an array.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import app.gl.ShaderProgram;

/**
 * 汎用線描画 Shaderクラスインタフェース.
 */
interface IDrawLineProgram extends ShaderProgram {

    void setupShader(String vs, String fs);

    void useProgram();

    void release();

    void set_uPVMatrix(float[] value, int offset);

    void set_uLineColor(float red, float green, float blue, float alpha);

    void set_aPosition(int stride, int offset);

    int getUniformLocation(String name);

    int getAttribLocation(String name);
}
