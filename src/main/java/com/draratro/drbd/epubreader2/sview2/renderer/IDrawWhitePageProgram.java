/*
 * Contract for a shader program that takes a color, a matrix and a position attribute, the same
 * setters IDrawTapAreaProgram has. setupShader builds it and release frees it.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import app.gl.ShaderProgram;

interface IDrawWhitePageProgram extends ShaderProgram {
    @Override
    void setupShader(String vertexSource, String fragmentSource);
    void release();

    void set_uColor(float color[], int offset);
    void set_uPVMatrix(float matrix[], int offset);
    void set_aPosition(int location, int stride);

    @Override
    void useProgram();

    @Override
    int getAttribLocation(String name);
    @Override
    int getUniformLocation(String name);

}
