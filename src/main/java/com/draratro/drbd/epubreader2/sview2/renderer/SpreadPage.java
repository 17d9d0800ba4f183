/*
 * Base class for one page of a spread in the GL reader view. It draws a page's tap areas and
 * bookmark dog-ear, and it turns a screen tap into bitmap pixel coordinates for hit testing. Each
 * instance joins a doubly linked chain of pages when constructed, and next() and prev() expose
 * that chain. Drawing goes through the renderer's shared area VBO and shader programs, which
 * drawAreaMarker and drawAreaTexture load, bind, draw and release in turn. Drawing and tap testing
 * both use calcDogEarArea, so they share the same placement rules.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import monitor.MediaPlayerObjectMonitor;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.gl.TextureSource;

import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.sview2.IDogEarVBO;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;
import com.draratro.drbd.epubreader2.sview2.area.Sv2Area;

public abstract class SpreadPage implements ISpreadPage {
	static final int	kLeftPage	= 0;
	static final int kRightPage	= 1;
	static final int kCenterPage = 2;
	
	/**
	 * Neighbours in the page chain; the constructor keeps both directions consistent.
	 */
	private SpreadPage mPrev;
	private SpreadPage mNext;

	public SpreadPage(Context context, SpreadPage prev) {
		
		// The page registers with the object monitor only when the application object implements
		// IReaderApplication; otherwise it is created without registering.
		if(	context.getApplicationContext() instanceof IReaderApplication) {
			MediaPlayerObjectMonitor objectMonitor = (MediaPlayerObjectMonitor)((IReaderApplication)context.getApplicationContext()).getObjectMonitor();
			objectMonitor.register(this);
		}
		
		// Splices this page in directly after prev. If prev already had a successor, that
		// successor now points back to this page, giving prev <-> this <-> old next. With a null
		// prev the page starts a chain of its own.
		if(prev != null) {
			
			if (prev.mNext != null) {
				prev.mNext.mPrev = this;
				mNext =  prev.mNext;
			}
			
			mPrev = prev;
			prev.mNext = this;
			
		}
	}
	

	/**
	 * Static entry point that draws the area as a flat colour, reading the colour from offset 0.
	 */
	public static void drawMarker(SpreadPage spreadPage, final ISv2SpreadRenderer renderer, float[] pvMatrix, int pvOfs,  RectF pageRect, ISv2Area area, float dogEarSizeX, float dogEarSizeY, float[] color) {
		spreadPage.drawAreaMarker(renderer, pvMatrix, pvOfs, pageRect, area, dogEarSizeX, dogEarSizeY, color, 0);
	}
	
	public static void drawTexture(SpreadPage spreadPage, final ISv2SpreadRenderer renderer, float[] pvMatrix, int pvOfs,  RectF pageRect, ISv2Area area, TextureSource texture, int viewportWidth, int viewportHeight) {
		spreadPage.drawAreaTexture(renderer, pvMatrix, pvOfs, pageRect, area, texture, viewportWidth, viewportHeight);
	}
	
	/**
	 * Receives the computed dog-ear rectangle and the side it sits on; its return value becomes
	 * the return value of calcDogEarArea.
	 */
	public interface ICalcDogEarArea {
		boolean onResult(ISv2Area area, boolean tapAreaIsLeft);
	}
	
	/**
	 * Builds the dog-ear rectangle in texture units and hands it to the callback, or returns false
	 * without calling it when the renderer has no dog-ear VBO. The VBO size is in page model
	 * units, so it is scaled by texture size over page size: a 0.2 wide dog-ear on a page 2 wide
	 * with a 1000 texel texture gives 100 texels. Spread direction 1 puts it on the left and 2 on
	 * the right. Directions 0 or 3 follow the content direction. Any other value uses the page
	 * index: index 0 goes left, index 1 goes right, and other indexes follow the content
	 * direction.
	 */
	private boolean calcDogEarArea(final ISv2SpreadRenderer renderer, int pageIndex, float pageWidth, float pageHeight, float textureWidth, float textureHeight, int spreadDirection, ICalcDogEarArea callback) {
		
		boolean tapAreaIsLeft = false;

		IDogEarVBO dogearVbo = renderer.getDogEarVBO();
		if(dogearVbo != null) {
			
			// テクスチャ全体に対するブックマーク領域のサイズ（単位はテクセル）を求める。
			float lboundW = dogearVbo.width() * (textureWidth/pageWidth);
			float lboundH = dogearVbo.height() * (textureHeight/pageHeight);
			
			Sv2Area bookmarkArea = new Sv2Area();
			
			// ブックマーク領域は見開き向きによって位置が変わる。
			if(spreadDirection == 1) {
				tapAreaIsLeft = true;
			}
			else if (spreadDirection == 2) {
				// 右上に配置する
			}
			else if (spreadDirection == 0 || spreadDirection == 3) {
				if(renderer.getContentDirection() != 0) {
					tapAreaIsLeft = true;
				}
			}
			else {
				if(pageIndex == 0) {
					tapAreaIsLeft = true;
				}
				else if(pageIndex != 1 && renderer.getContentDirection() != 0) {
					tapAreaIsLeft = true;
				}
			}
			
			// Both branches anchor the rectangle at the top edge, in the left or right corner,
			// with the scaled size.
			if(tapAreaIsLeft)	{
				bookmarkArea.left = 0;
				bookmarkArea.top = 0;
				bookmarkArea.right = lboundW;
				bookmarkArea.bottom = lboundH;
			} else {
				bookmarkArea.left = textureWidth - lboundW;
				bookmarkArea.top = 0;
				bookmarkArea.right = textureWidth;
				bookmarkArea.bottom = lboundH;
			}
			
			return callback.onResult(bookmarkArea, tapAreaIsLeft);
		}
		
		return false;
	}
	
	// タップ位置がブックマーク領域内か判定する
	private boolean checkTapDogEar(final ISv2SpreadRenderer renderer, int pageIndex, float pageWidth, float pageHeight, final float textureW, final float textureH, final int spreadDirection, final float x, final float y) {
		
		// The callback only tests containment, so the result is true when (x, y), in the same
		// texture units, lies inside the dog-ear rectangle.
		return calcDogEarArea(renderer, pageIndex, pageWidth, pageHeight, textureW, textureH, spreadDirection, new ICalcDogEarArea() {
			@Override
			public boolean onResult(ISv2Area area, boolean tapAreaIsLeft) {
				return area.contains(x, y);
			}
		});
	}	

	/**
	 * Loads the area's geometry into the shared area VBO, then draws it as a triangle strip with
	 * the tap-area program and one uniform colour. If the program is missing, the VBO geometry is
	 * still updated but nothing is drawn.
	 */
	private void drawAreaMarker(final ISv2SpreadRenderer renderer, float[] pvMatrix, int pvOfs, RectF pageRect, ISv2Area area, float dogEarSizeX, float dogEarSizeY, float[] color, int colorOfs) {
		final IAreaVBO areaVbo = renderer.areaVBO();
		areaVbo.setArea(pageRect, area, dogEarSizeX, dogEarSizeY);
		final IDrawTapAreaProgram tapAreaProgram = renderer.getDrawTapAreaProgram();
		if(tapAreaProgram != null) {
			areaVbo.bind();

			tapAreaProgram.useProgram();
			tapAreaProgram.set_uPVMatrix(pvMatrix, pvOfs);
			tapAreaProgram.set_aPosition(areaVbo.stride(), 0);
			tapAreaProgram.set_uColor(color, colorOfs);
			
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, areaVbo.counts());

			tapAreaProgram.release();

			areaVbo.unbind();			
		}
	}
	
	/**
	 * Draws the area textured through texture unit 1. uTex is set to 1 to match the
	 * glActiveTexture call; changing one without the other would sample the wrong unit. Positions
	 * start at offset 0 and texture coordinates at offset 3 within each vertex of the shared
	 * stride.
	 */
	private void drawAreaTexture(final ISv2SpreadRenderer renderer, float[] pvMatrix, int pvOfs, RectF pageRect, ISv2Area area, TextureSource texture, int viewportWidth, int viewportHeight) {
		final IAreaVBO areaVbo = renderer.areaVBO();
		areaVbo.setArea(pageRect, area, viewportWidth, viewportHeight);
		final IDrawDogEarProgram dogearProgram = renderer.getDrawDogEarProgram();
		if(dogearProgram != null) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTexId());
	
			areaVbo.bind();
				
			dogearProgram.useProgram();
			dogearProgram.set_uTex(1);
			dogearProgram.set_uPVMatrix(pvMatrix, pvOfs);
			dogearProgram.set_aPosition(areaVbo.stride(), 0);
			dogearProgram.set_aTexCoord(areaVbo.stride(), 3);
			
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, areaVbo.counts());
			
			dogearProgram.release();
			
			areaVbo.unbind();
		}
	}

	/**
	 * A null pageData draws nothing. Each tap area is drawn in this order: its own texture if it
	 * has one, a link outline when app flag 8192 is set, a translucent blue marker when flag 2 is
	 * set, and a grey shadow while the area animates. The dog-ear area is then computed from the
	 * page rectangle and viewport size and drawn.
	 */
	public void drawTapArea(final ISv2SpreadRenderer renderer, int pageIndex, float[] pvMatrix, int pvOfs, RectF pageRect, final int viewportWidth, final int viewportHeight, final ISv2PageData pageData) {
		
		if(pageData == null) {
			return;
		}
		
		// タップ領域を描画する
		for(ISv2Area area : pageData.getSv2TapAreas()) {
			
			TextureSource texture = area.getTexture();
			if(texture != null)	{
				drawTexture(this, renderer, pvMatrix, pvOfs, pageRect, area, texture, viewportWidth, viewportHeight);
			}
			
			if(renderer.checkAppFlags(8192)) {
				final IDrawUtils utils = renderer.drawUtils();
				if(utils != null) {
					utils.drawLink(pvMatrix, pvOfs, pageRect, area, viewportWidth, viewportHeight, renderer.getLinkColor(), 0);
				}
			}
			
			if(renderer.checkAppFlags(2)) {
				float[] markerColor = new float[] { 0.0F, 0.0F, 1.0F, 0.2F };
				drawMarker(this, renderer, pvMatrix, pvOfs, pageRect, area, viewportWidth, viewportHeight, markerColor);
			}
			
			float animationRate = area.getAnimation();
			if(animationRate > 0.0f) {
			    // Eases the shadow alpha with r = cos(π(1 − rate)/2). A rate of 1 gives alpha 0.8,
			    // and a rate of 0.5 gives about 0.8 × 0.707 ≈ 0.57; a rate of 0 never reaches this
			    // line.
			    double r = Math.cos(Math.PI*(1.0-animationRate)/2.0);
                float[] shadowColor = new float[]{ 0.5f, 0.5f, 0.5f, (float)(0.8*r) };
                drawMarker(this, renderer, pvMatrix, pvOfs, pageRect, area, viewportWidth, viewportHeight, shadowColor);
			}
		}

		// ブックマークを描画する
		{
			float pageWidth = pageRect.right - pageRect.left;
			// Page rectangles here have top above bottom, so the height is top minus bottom.
			float pageHeight = pageRect.top - pageRect.bottom;
			int spreadDirection = pageData.getSpread();
			
			// Draws the dog-ear marker when flag 2 is set. It draws the dog-ear texture only when
			// the page is bookmarked, picking the left or right texture to match the side
			// calcDogEarArea chose. The caller ignores the return value.
			ICalcDogEarArea dogearCallback = new ICalcDogEarArea() {
				@Override
				public boolean onResult(ISv2Area area, boolean tapAreaIsLeft) {
					if(renderer.checkAppFlags(2)) {
						float[] markerColor = new float[] { 0.0F, 0.2F, 1.0F, 0.2F };
						drawMarker(SpreadPage.this, renderer, pvMatrix, pvOfs, pageRect, area, viewportWidth, viewportHeight, markerColor);
					}
					
					if(pageData.isBookmarked()) {
						TextureSource texture = tapAreaIsLeft ? renderer.getLeftDogEarTexture() : renderer.getRightDogEarTexture();
						if(texture != null) {
							drawTexture(SpreadPage.this, renderer, pvMatrix, pvOfs, pageRect, area, texture, viewportWidth, viewportHeight);
						}
					}
					return false;
				}
			};
			
			// Viewport width and height are passed as the texture size, so the dog-ear is sized in
			// the same units as the viewport-based area drawing above.
			calcDogEarArea(renderer, pageIndex, pageWidth, pageHeight, (float)viewportWidth, (float)viewportHeight, spreadDirection, dogearCallback);
		}
	
	}

	/**
	 * Returns false when pageVbo or pageData is null; the do/while(false) lets those checks break
	 * out to the single return. Otherwise the tap is mapped into bitmap pixels, offered to the tap
	 * areas, then tested against the dog-ear. pageData.update runs when any of these handled it.
	 */
	public boolean tap(final ISv2SpreadRenderer renderer, int pageIndex, float[] pvMatrix, int pvOfs, ISv2PageData pageData, IPageVBO pageVbo, float x, float y, ISv2Area.ITapCallback callback) {
		
		boolean handled = false;
		
		do {
			if(pageVbo == null || pageData == null) break;
			
			final float pw = pageVbo.getModelWidth();
			final float ph = pageVbo.getModelHeight();
			final float tw = pageVbo.getBitmapWidth();
			final float th = pageVbo.getBitmapHeight();
			
			float[] matrix = new float[16];
			Matrix.invertM(matrix, 0, pvMatrix, pvOfs);
			
			// タッチになっているので座標系を変換し、逆変換して反転。
			x = x/renderer.getScreenWidth();
			x = x*2-1;
			
			// Y軸方向は上下も反転する
			y = y/renderer.getScreenHeight();
			y = 1.0f - y*2;

			// Elements 4 to 7 hold the input point (x, y, 0, 1) and elements 0 to 3 receive the
			// inverse projection-view product, so one array serves as both source and destination
			// without the ranges overlapping.
			float[] result = new float[8];
			result[0] = 0;
			result[1] = 0;
			result[2] = 0;
			result[3] = 0;
			result[4] = x;
			result[5] = y;
			result[6] = 0;
			result[7] = 1;
			Matrix.multiplyMV(result, 0, matrix, 0, result, 4);
			
			// Android座標系に変換
			x = result[0];
			x = x*2.0f/pw;
			x = x*tw/2.0f + tw/2.0f;
		
			// Y is flipped so bitmap rows grow downward: model y = ph/2 maps to row 0 and −ph/2
			// maps to th.
			y = result[1];
			y = y*2.0f/ph;
			y = th/2.0f-y*th/2.0f;
			
			handled = false;
			// Areas are tried in list order, and the first whose onTap returns true stops the
			// loop. An area that contains the point but returns false lets later areas try.
			for(ISv2Area area : pageData.getSv2TapAreas()) {
				if(area.contains(x, y)) {
					handled = area.onTap(x, y, callback);
				}
				
				if(handled) {
					break;
				}
			}

			// The dog-ear test runs even when an area already handled the tap, so one tap can
			// reach both an area and tapBookmark.
			if(checkTapDogEar(renderer, pageIndex, pw, ph, tw, th, pageData.getSpread(), x, y)) {
				callback.tapBookmark(pageData);
				handled = true;
			}
			
			if(handled) {
				pageData.update(renderer);
			}
		}
		while(false);
		
		return handled;
	}
	
	@Override
	public boolean update(ISv2SpreadRenderer renderer) {
		return false;
	}

	@Override
	public ISpreadPage next() {
		return mNext;
	}

	@Override
	public ISpreadPage prev() {
		return mPrev;
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void draw(ISv2SpreadRenderer renderer, int pageIndex, int pageCount, int viewSize, boolean isMFixed) {
		
	}

	@Override
	public boolean onTap(ISv2SpreadRenderer renderer, float x, float y, ISv2Area.ITapCallback callback) {
		return false;
	}

	@Override
	public float getWidth() {
		return 0;
	}

	@Override
	public float getHeight() {
		return 0;
	}

	@Override
	public boolean updateFrame(long tick) {
		return false;
	}
	
	@Override
	public ISv2PageData getProxyPageData() {
		return null;
	}
}
