/*
 * Declares a grid shader with setup, activation, location lookup and a draw method, but with no
 * uniform or attribute setters and no release.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import app.gl.ShaderProgram;

/**
 * グリット表示 Shaderクラスインタフェース.
 */
public interface IDrawGridProgram extends ShaderProgram {
    public void setupShader(String vert, String frag);

    public void useProgram();

    public int getUniformLocation(String name);

    public int getAttribLocation(String name);

    public void draw();
}
