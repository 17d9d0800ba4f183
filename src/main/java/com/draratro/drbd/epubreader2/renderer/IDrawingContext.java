/*
 * Read-only view of what a renderer function draws from: page textures and data, direction,
 * matrix, density and bookmark size.
 */
package com.draratro.drbd.epubreader2.renderer;

import com.draratro.drbd.epubreader2.IPageData;

public interface IDrawingContext {
	public IPageTexture[] getPageTextures();
	public IPageData[] getPageData();
	public int getPageDirection();
	public float[] getPvMatrix();
	public float getDensity();
	public float getBookmarkSize();
}
