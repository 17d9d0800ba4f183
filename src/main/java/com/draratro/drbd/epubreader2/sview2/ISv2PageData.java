/*
 * Describes one rendered page of the sview2 view. It exposes the page's number, index, spread
 * position and neighbours, plus its bitmap, size and rect. It also carries tap areas, animation
 * frames and bookmark state. A page is refreshed from an ISv2Renderer through update.
 */
package com.draratro.drbd.epubreader2.sview2;

import android.graphics.Bitmap;
import android.graphics.RectF;

import androidx.annotation.IntDef;

import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;
import com.draratro.drbd.epubreader2.sview2.renderer.ISpreadPage;
import com.draratro.drbd.epubreader2.sview2.renderer.ISv2Renderer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface ISv2PageData {

	@IntDef
    ( {kSpreadNone, kSpreadLeft, kSpreadRight, kSpreadCenter, kSpreadAuto})
	@Retention(RetentionPolicy.SOURCE)
    public @interface Spread {}
	
	public static final int kSpreadNone   = 0;
	public static final int kSpreadLeft   = 1;
	public static final int kSpreadRight  = 2;
	public static final int kSpreadCenter = 3;
	public static final int kSpreadAuto	  = 4;

	/**
	 * Takes the renderer that produces the page's content; isUpdated reports the resulting state.
	 */
	public boolean update(ISv2Renderer renderer);
    public boolean isUpdated();

	public boolean isValid();

	public void cleanup();
	public void resetLastTick();

	public int getPageNumber();
	public int getPageIndex();
	public int getSpread();
	/**
	 * Neighbouring pages are reached directly from each page object, with no factory lookup.
	 */
	public ISv2PageData nextPageData();
	public ISv2PageData prevPageData();

	public ISpreadPage getSpreadPage();
	public void setSpreadPage(ISpreadPage spreadPage);

	public boolean updateBookmark();

	/**
	 * The real bitmap size comes as ints and is kept apart from the float width and height in
	 * getWidth and getHeight.
	 */
	public int getRealBitmapWidth();
	public int getRealBitmapHeight();

    public RectF getRect();
	public float getWidth();
	public float getHeight();
	public String getCfiStep();
	public Bitmap getBitmap();
	public void purgeBitmap();
	public void updateTapArea();
	public List<ISv2Area> getSv2TapAreas();
	public boolean hasAnimation();
	public void resetAnimation();
	public int getPageDirection();
	/**
	 * Takes a timestamp in milliseconds; it sits alongside hasAnimation and resetAnimation for
	 * frame-based page animation.
	 */
	public boolean updateFrame(long timeMillis);
	public boolean isFirstPage();
	public boolean isLastPage();
	public boolean isBookmarked();
}
