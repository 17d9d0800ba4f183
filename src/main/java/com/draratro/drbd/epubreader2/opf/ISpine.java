/*
 * One spine item of the book: its media, position in reading order, spread side, page number,
 * viewport, animation state and the clickable areas on it. The Spread constants say which side of
 * a two-page view the item takes.
 */
package com.draratro.drbd.epubreader2.opf;

import android.graphics.Bitmap;
import android.graphics.RectF;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface ISpine {

	/**
	 * Values accepted by getSpread; kSpreadAuto is 4.
	 */
	@IntDef(value = {
			kSpreadNone, kSpreadLeft, kSpreadRight, kSpreadCenter, kSpreadAuto })
	@Retention(RetentionPolicy.SOURCE)
	@interface Spread {}
	
	public static final int kSpreadNone = 0;
	public static final int kSpreadLeft = 1;
	public static final int kSpreadRight = 2;
	public static final int kSpreadCenter = 3;
	public static final int kSpreadAuto = 4;

	IMedia getMedia();

	IMedia getImageMedia();

	Bitmap getBitmap();

	boolean isLast();

	boolean isFirst();

	ISpine nextSpine();

	ISpine prevSpine();

	boolean isLinear();

	int getSpineIndex();

	int getPageNumber();

	int getSpread();

	String getProperties();

	/**
	 * advance, getDelay, hasAnimation, resetAnimation and isAnimationActive together describe the
	 * item's animation state.
	 */
	void advance();

	int getDelay();

	boolean hasAnimation();

	void resetAnimation();

	boolean isAnimationActive();

	String getCfiStep();

	void setViewport(RectF viewport);

	RectF getViewport();

	boolean hasImageMedia();

	void cleanup();

	void setImageMedia(IMedia image);

	/**
	 * Link and audio areas belong to this list, since both extend IAreaElement.
	 */
	List<IAreaElement> getAreaElementList();

}
