/*
 * Draws a single page centred on its own as a spread and answers queries about it. update
 * refreshes the page data and recomputes the centred page rectangle from the bitmap and screen
 * sizes. draw uploads the bitmap to a texture when the page data reports an update, draws the quad
 * with the page texture program and then its tap areas, and remembers the matrix offset and VBO it
 * used. onTap reuses those remembered values, so hit testing follows the most recent update and
 * draw.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

import java.util.Locale;

import app.gl.TextureSource;

public class SpreadCenter extends SpreadPage implements ISpreadCenter {
	private ISv2PageData mCenterPageData;
	private RectF mCenterRect = new RectF();
	
	private IPageVBO lastVBO;
	private int lastMatrixOffset;

	private SpreadCenter(Context context, ISv2PageData centerPageData, SpreadPage nextSpread) {
		super(context, nextSpread);

		mCenterPageData = centerPageData;
		if(centerPageData != null) {
			centerPageData.setSpreadPage(this);
		}
	}
	
	/**
	 * Fits the bitmap to the full screen width when flag is true and to half of it otherwise, then
	 * caps the scale by the height ratio. With a 1080×1920 screen and a 1000×1500 bitmap, flag
	 * true gives a ratio of 1.08 (the height ratio is 1.28) and a size of 1080×1620, while flag
	 * false gives 0.54 and 540×810. That size is rescaled from screen to viewport units and
	 * centred on the origin, with top positive.
	 */
	private void calcPageRect(ISv2SpreadRenderer ctx, RectF pageRect,Bitmap bitmap, boolean flag) {
		/* 画像サイズの縮小拡大率計算開始 */
		float bitmapWidth = bitmap.getWidth();
		float bitmapHeight = bitmap.getHeight();

		float screenWidth = ctx.getScreenWidth();
		float screenHeight = ctx.getScreenHeight();

		float ratio;
		if (flag) {
			ratio = screenWidth / bitmapWidth;
		}else{
			ratio = screenWidth / 2 / bitmapWidth;
		}

		float heightRatio = screenHeight / bitmapHeight;

		if (ratio > heightRatio) {
			ratio = heightRatio;
		}
		float newWidth = bitmapWidth * ratio;
		float newHeight = bitmapHeight * ratio;
		/* 画像サイズの縮小拡大率計算終了 */

		/* 実際の長方形作成 */
		// 画面の比率を設定10
		float realWidth = newWidth / screenWidth * ctx.getViewportWidth();
		float realHeight = newHeight / screenHeight * ctx.getViewportHeight();

		pageRect.left = -realWidth / 2;
		pageRect.right = realWidth / 2;
		pageRect.top = realHeight / 2;
		pageRect.bottom = -realHeight / 2;
	}
	
	/**
	 * 左右ページ兼用ページのブックマーク情報を返す
	 */
	private int getBookmarkPosition() {
		// Only a bookmarked page yields a position. Spreads 1 and 2 map to themselves, spreads 0,
		// 3 and 4 give 2 for direction 0 and 1 otherwise, and any other spread gives 0.
		if (mCenterPageData != null && mCenterPageData.isBookmarked()) {
			switch (mCenterPageData.getSpread()) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 0:
			case 3:
			case 4:
				if (mCenterPageData.getPageDirection() == 0) {
					return 2;
				} else {
					return 1;
				}
			default:
				return 0;
			}
		}
		
		return 0;
	}
	
	/**
	 * 左右ページ兼用ページの左右位置情報を返す
	 */
	private int getPageLocation() {
		return 0;
	}

	public static SpreadPage newInstance(Context context, ISv2PageData centerPageData, SpreadPage nextSpread) {
		return new SpreadCenter(context, centerPageData, nextSpread);
	}

	@Override
	public void cleanup() {
		if (mCenterPageData != null) {
			mCenterPageData.cleanup();
		}
	}

	@Override
	public void draw(ISv2SpreadRenderer ctx, int matrixOffset, int vboIndex, int textureIndex, boolean bottom) {
		float[] matrices = ctx.matrix();
		IPageVBO[] vbos = ctx.vbo();
		TextureSource[] textures = ctx.texture();
		if (mCenterPageData == null) {
			return;
		}

		Bitmap bitmap = mCenterPageData.getBitmap();
		if (bitmap == null) {
			return;
		}
		TextureSource textureSource = textures[vboIndex];
		IPageVBO vbo = vbos[vboIndex];
		IDrawPageTextureProgram mTextureProgram = ctx.getDrawPageTextureProgram();
		// Recorded before the texture, VBO and program checks, so onTap uses this draw's offset
		// and VBO even when nothing gets drawn. The earlier returns for missing page data or a
		// missing bitmap leave the previous values in place.
		lastMatrixOffset = matrixOffset;
		lastVBO = vbo;
		if (textureSource == null || vbo == null || mTextureProgram == null) {
			return;
		}

		// The texture and page rectangle are re-sent only when the page data is marked updated;
		// otherwise the texture from an earlier draw is reused.
		if (mCenterPageData.isUpdated()) {
			textureSource.setBitmap(bitmap);
			vbo.setPageRect(mCenterRect, bitmap.getWidth(), bitmap.getHeight());
		}

		vbo.bind();
		mTextureProgram.useProgram();
		// Texture unit 3 here has to match the value passed to set_uTex below.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSource.getTexId());

		mTextureProgram.set_uTex(3);
		mTextureProgram.set_uPVMatrix(matrices, matrixOffset);
		mTextureProgram.set_uBitmapSize(bitmap.getWidth(), bitmap.getHeight());

		// Positions start at element 0 and texture coordinates at element 3 of each stride-long
		// vertex.
		mTextureProgram.set_aPosition(vbo.stride(), 0);
		mTextureProgram.set_aTexCoord(vbo.stride(), 3);
		if(ctx.checkAppFlags(1024)&&bottom){
			mTextureProgram.set_uMarkFlag(1);
		}else{
			mTextureProgram.set_uMarkFlag(0);
		}
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vbo.counts());

		mTextureProgram.release();
		vbo.unbind();

		drawTapArea(ctx, 2, matrices, matrixOffset, mCenterRect, bitmap.getWidth(), bitmap.getHeight(), mCenterPageData);
	}

	@Override
	public float getHeight() {
		// Both size getters read the rectangle set by update, so they return 0 until update has
		// seen a bitmap.
		return mCenterRect.top - mCenterRect.bottom;
	}
	
	@Override
	public ISv2PageData getProxyPageData() {
		return mCenterPageData;
	}

	@Override
	public ISpreadPageInfo getSpreadPageInfo() {
		// Without page data the info keeps all its defaults; otherwise the single page fills the
		// lower slot, and the higher slot gets -1 and null.
		SimpleSpreadPageInfo info = new SimpleSpreadPageInfo();

		if (mCenterPageData != null) {
			info.bookmarkPosition = getBookmarkPosition();
			info.pageLocation = getPageLocation();
			info.viewType = 0;
			info.direction = mCenterPageData.getPageDirection();
			// First and last are judged from the neighbouring spreads, not from the page data.
			info.isFistPage = (prev() == null);
			info.isLastPage = (next() == null);
			info.lowerPageNumber = mCenterPageData.getPageNumber();
			info.lowerCfiStep = mCenterPageData.getCfiStep();
			info.higherPageNumber = -1;
			info.higherCfiStep = null;
			info.hasAudioControl = false;
		}
		
		return info;
	}

	@Override
	public float getWidth() {
		return mCenterRect.right - mCenterRect.left;
	}

	@Override
	public boolean hasPageData(ISv2PageData pageData) {
		// Compares by identity, not equals.
		return (mCenterPageData == pageData);
	}

	@Override
	public boolean isValid() {
		return ((mCenterPageData != null) && mCenterPageData.isValid());
	}

	@Override
	public boolean onTap(ISv2SpreadRenderer ctx, float x, float y, ISv2Area.ITapCallback tapCallback) {
		if (mCenterPageData != null) {
			// Before the first draw this passes offset 0 and a null VBO.
			return tap(ctx, 2, ctx.matrix(), lastMatrixOffset, mCenterPageData, lastVBO, x, y, tapCallback);
		}
		return false;
	}

	@Override
	public void resetAnimation() {
		if (mCenterPageData != null) {
			mCenterPageData.resetAnimation();		
		}
	}
	
	@Override
	public void resetLastTick() {
		if(mCenterPageData != null){
			mCenterPageData.resetLastTick();
		}
	}

	@Override
	public String toString() {
		final String CENTER_PAGE = "center";
		Locale locale = Locale.US;
		
		return "Page " + CENTER_PAGE + ":" + ((mCenterPageData != null) ? mCenterPageData.toString() : "null");
	}

	@Override
	public boolean update(ISv2SpreadRenderer ctx) {
		boolean resultUpdated = false;

		if (mCenterPageData != null) {
			// The rectangle is recomputed on every update that has a bitmap, using the full screen
			// width only when the spread value is 0.
			resultUpdated = mCenterPageData.update(ctx);

			if (mCenterPageData.getBitmap() != null) {
				calcPageRect(ctx, mCenterRect, mCenterPageData.getBitmap(), mCenterPageData.getSpread() == 0);
			}
		}

		return resultUpdated;
	}
	
	@Override
	public boolean updateFrame(long tick) {
		if (mCenterPageData != null) {
			return mCenterPageData.updateFrame(tick);
		}
		
		return false;
	}
	
	@Override
	public void updateTapArea() {
		if (mCenterPageData != null) {
			mCenterPageData.updateTapArea();
		}
	}
}
