package com.draratro.drbd.epubreader2.sview2.renderer;

import app.gl.ShaderProgram;

/**
 * 影描画 Shaderクラスインタフェース.
 */
interface IDrawShadowProgram extends ShaderProgram {

    void setupShader(String vs, String fs);

    void useProgram();

    void release();

    void set_aPosition(int stride, int offset);

    /**
     * Alpha is a per-vertex attribute, so the buffer stride must also cover it.
     */
    void set_aAlpha(int stride, int offset);

    /**
     * Reads 16 floats starting at offset.
     */
    void set_uPVMatrix(float[] value, int offset);

    int getUniformLocation(String name);

    int getAttribLocation(String name);
}
