/*
 * Contract for a program that is activated first and then draws either a texture id or a render
 * target.
 */
package com.draratro.drbd.epubreader2.renderer;

import app.gl.RenderTarget;

interface IDrawTexture {
	void useProgram();
	void draw(int texId);
	void draw(RenderTarget rt);
}
