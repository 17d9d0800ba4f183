/*
 * Extends a texture source with page data, an availability check, a redraw at a given density and
 * bookmark size, and a reset. It re-declares the bitmap and texture-id methods.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.graphics.Bitmap;

import com.draratro.drbd.epubreader2.IPageData;

import app.gl.TextureSource;

public interface IPageTexture extends TextureSource {
	public boolean isAvailable();

	void setPageData(IPageData pd);

	IPageData getPageData();

	public void updateTexture(float density,float bookmarkSize);

	@Override
	public void setBitmap(Bitmap bitmap);

	@Override
	public void setBitmap(Bitmap bitmap, int hAlign, int vAlign);

	public void reset();

	@Override
	public int getTexId();
}
