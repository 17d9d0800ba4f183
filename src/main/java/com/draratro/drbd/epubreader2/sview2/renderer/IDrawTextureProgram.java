/*
 * Contract for a textured-drawing shader program. setupShader builds it, and the set_ methods
 * supply one float diffuse value, a texture unit index, a matrix, and position and
 * texture-coordinate attributes.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import app.gl.ShaderProgram;

interface IDrawTextureProgram extends ShaderProgram {
    @Override
    void setupShader(String vertexSource, String fragmentSource);
    void release();

    void set_uDiffuseColor(float diffuseColor);
    void set_uTex(int unit);
    void set_uPVMatrix(float matrix[], int offset);
    void set_aPosition(int location, int stride);
    void set_aTexCoord(int location, int stride);

    @Override
    void useProgram();

    @Override
    int getAttribLocation(String name);
    @Override
    int getUniformLocation(String name);

}
