/*
 * A drawing step that setup sizes, draw renders each frame from a context and matrices, and reset
 * clears.
 */
package com.draratro.drbd.epubreader2.renderer;

import com.draratro.drbd.epubreader2.IPageRenderer;

public interface IRendererFunction {
	public void draw(IDrawingContext rc,float[] finalPvm,float[] animationParam,IPageRenderer.IOperation operation);
	public void setup(int width,int height);
	public void reset();
}
