/*
 * Declares a page-drawing shader with uniforms for bitmap size, texture unit, a mark flag and the
 * PV matrix, plus position and texture-coordinate attributes.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import app.gl.ShaderProgram;

/**
 * ページ描画Shaderクラスインタフェース.
 */
public interface IDrawPageTextureProgram extends ShaderProgram {
    @Override
    public /* interface */ void setupShader(String vert, String frag);

    @Override
    public /* interface */ void useProgram();

    public /* interface */ void release();

    public /* interface */ void set_uBitmapSize(int width, int height);

    public /* interface */ void set_uTex(int texUnit);

    public /* interface */ void set_uMarkFlag(int flag);

    public /* interface */ void set_uPVMatrix(float[] value, int offset);

    public /* interface */ void set_aPosition(int stride, int offset);

    public /* interface */ void set_aTexCoord(int stride, int offset);

    @Override
    public /* interface */ int getUniformLocation(String name);

    @Override
    public /* interface */ int getAttribLocation(String name);
}
