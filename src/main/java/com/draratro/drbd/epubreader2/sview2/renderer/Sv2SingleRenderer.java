/*
 * Holds the GL resources of a single-page renderer and works out where a page's bookmark dog-ear
 * sits. initGLResources lazily creates three page VBOs, three framebuffers, three textures and one
 * area VBO, and releaseGLResources frees them. Both check bInitGLResources, so repeated calls do
 * nothing, and their GL calls need a current GL context on the calling thread. Accessors return
 * null for these resources before init and after release. Screen, viewport and content direction
 * queries go to the root renderer, and most gesture callbacks return false or do nothing.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.sview2.IDogEarVBO;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;
import com.draratro.drbd.epubreader2.sview2.area.Sv2Area;

import app.gl.FrameBuffer;
import app.gl.GlTexture;
import app.gl.RenderTarget;
import app.gl.TextureSource;

abstract class Sv2SingleRenderer implements ISv2SingleRenderer {
	
	private Context mContext;
	private IRootRenderer mRootRenderer;

	/**
	 * True between initGLResource and purgeGLResource; every resource field below depends on it.
	 */
	private	boolean	bInitGLResources = false;
	/**
	 * Ten column-major 4x4 matrices packed back to back, with matrix i starting at index i*16. The
	 * constructor allocates them once and release resets them to identity.
	 */
	private float[] mMatrix;
	private IPageVBO[] mVbo;
	private IAreaVBO mVboArea;
	private RenderTarget[] mFbo;
	private TextureSource[] mTexture;
	private int[] mTexName;

	private void initMatrix() {
		for(int i = 0; i < 10; i++) {
			Matrix.setIdentityM(mMatrix, i*16);
		} 
	}
	
	private void initGLResource() {
		if(!bInitGLResources) {
			
			mVbo = new IPageVBO[3];
			mFbo = new RenderTarget[3];
			mTexture = new TextureSource[3];
			mTexName = new int[3];

			// Texture names are generated together, and slot i of mVbo, mFbo and mTexture is
			// filled in the same loop pass, so the three arrays line up by index.
			GLES20.glGenTextures(mTexName.length, mTexName, 0);
			
			for(int i = 0; i < mVbo.length; i++) {
				mVbo[i] = new PageVBO();
				mFbo[i] = new FrameBuffer();
				mTexture[i] = GlTexture.wrap(mTexName[i]);
			}
			
			initMatrix();

			mVboArea = new AreaVBO(); 
			
			bInitGLResources = true;
		}
	}

	private void purgeGLResource() {
		if(bInitGLResources) {
			// The flag is cleared first, so the release below runs once even if purge is called
			// again.
			bInitGLResources = false;
			
			GLES20.glDeleteTextures(mTexName.length, mTexName, 0);
			
			mVbo = null;
			for(RenderTarget fbo : mFbo) {
				// The cast holds because initGLResource stores only FrameBuffer instances in mFbo.
				FrameBuffer fb = (FrameBuffer)fbo;
				fb.release();
			}
			mFbo = null;
			mTexName = null;
			mTexture = null;
			
			mVboArea = null;
			
			initMatrix();
		}
	}

	public Sv2SingleRenderer(Context context, IRootRenderer rootRenderer) {
		mContext = context;
		mRootRenderer = rootRenderer;
		
		bInitGLResources = false;
		mMatrix = new float[10*16];
		initMatrix();
	}
	
	@Override
	public IRootRenderer rootRenderer(){
		return mRootRenderer;
	}

	@Override
	public IPageVBO pageVbo(int idx) {
		// After init, valid indexes are 0 to 2 and any other index throws
		// ArrayIndexOutOfBoundsException; before init the result is null.
		return mVbo != null ? mVbo[idx] : null;
	}

	@Override
	public IAreaVBO areaVbo() {
		return mVboArea;
	}

	@Override
	public float[] matrix() {
		return mMatrix;
	}

	@Override
	public RenderTarget pageFbo(int idx) {
		return mFbo != null ? mFbo[idx] : null;
	}

	@Override
	public void initGLResources() {
		initGLResource();
	}
	
	@Override
	public void releaseGLResources() {
		purgeGLResource();
	}

	@Override
	public void draw() {
		
	}

	public interface ICalcDogEarArea {
		boolean onResult(ISv2Area area, boolean tapAreaIsLeft);
	}
	
	/**
	 * Returns the callback's result, or false without calling it when pageData, its bitmap or the
	 * root's dog-ear VBO is missing. The dog-ear size is scaled from page units to bitmap pixels:
	 * a 0.1 wide dog-ear on a page 1 wide with an 800 pixel bitmap gives 80 pixels, so on the
	 * right it spans 720 to 800. Spread 1 places it top left and 2 top right. Any other value
	 * follows the content direction, where non-zero means left.
	 */
	public boolean calcDogEarArea(ISv2PageData pageData, ICalcDogEarArea callback, boolean isMFixed) {
		boolean tapAreaIsLeft = false;
		
		if(pageData != null)	{
		
			final Bitmap bitmap = pageData.getBitmap();
			if(bitmap != null) {
				
				final float pw = pageData.getWidth();
				final float ph = pageData.getHeight();
				final float tw = bitmap.getWidth();
				final float th = bitmap.getHeight();
				
				int spreadDir = pageData.getSpread();
				IDogEarVBO dogearVbo = mRootRenderer.getDogEarVBO();
				if(dogearVbo != null) {
				
					// テクスチャ全体に対するブックマーク領域のサイズ（単位はテクセル）を求める。
					final float lboundW = dogearVbo.width() * (tw/pw);
					final float lboundH = dogearVbo.height() * (th/ph);
					
					Sv2Area bookmarkArea = new Sv2Area();
					
					// ブックマーク領域は見開き向きによって位置が変わる。
					// M固定のときは左右の見開き指定を使わず、読み方向で位置を決める
					if (isMFixed && (spreadDir == 1 || spreadDir == 2)) {
						spreadDir = 4;
					} 
					if(spreadDir == 1) {
						tapAreaIsLeft = true;
						
						bookmarkArea.left = 0;
						bookmarkArea.top = 0;
						bookmarkArea.right = lboundW;
						bookmarkArea.bottom = lboundH;
					
					} else if (spreadDir == 2)	{
						bookmarkArea.left = tw - lboundW;
						bookmarkArea.top = 0;
						bookmarkArea.right = tw;
						bookmarkArea.bottom = lboundH;
					}
					else {
						if(mRootRenderer.getContentDirection() != 0) {
							tapAreaIsLeft = true;
							
							bookmarkArea.left = 0;
							bookmarkArea.top = 0;
							bookmarkArea.right = lboundW;
							bookmarkArea.bottom = lboundH;
						
						} else {
							bookmarkArea.left = tw - lboundW;
							bookmarkArea.top = 0;
							bookmarkArea.right = tw;
							bookmarkArea.bottom = lboundH;
						}
					}
					
					return callback.onResult(bookmarkArea, tapAreaIsLeft);
					
				}
			}	
		}
		
		return false;
	}
	
	/**
	 * True when (x, y), in bitmap pixels, falls inside the dog-ear rectangle from calcDogEarArea.
	 */
	public boolean checkTapDogEar(ISv2PageData pageData, final float x, final float y, boolean isMFixed) {

		return calcDogEarArea(pageData, new ICalcDogEarArea() {
			
			@Override
			public boolean onResult(ISv2Area area, boolean tapAreaIsLeft) {
				return area.contains(x, y);
			}
		}, isMFixed);
	}

	@Override
	public Context getContext() {

		return mContext;
}

	@Override
	public int getContentDirection() {
		return mRootRenderer.getContentDirection();
	}
	@Override
	public void nextPosition(int p) {
		
	}

	@Override
	public boolean onScrollUp(float x, float y) {
		return false;
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		return false;
	}

	@Override
	public boolean onDown(float x, float y) {
		return false;
	}

	@Override
	public boolean onScaleBegin(float x, float y, float scale) {
		return false;
	}

	@Override
	public boolean onScaleEnd(float x, float y, float scale) {
		return false;
	}

	@Override
	public boolean onScale(float x, float y, float scale) {
		return false;
	}

	@Override
	public float getViewportWidth() {
		return mRootRenderer.getViewportWidth();
	}

	@Override
	public float getViewportHeight() {
		return mRootRenderer.getViewportHeight();
	}

	@Override
	public float getScreenHeight() {
		return mRootRenderer.getScreenHeight();
	}

	@Override
	public float getScreenWidth() {
		return mRootRenderer.getScreenWidth();
	}

	@Override
	public void setUpdateDataFlag() {
		
	}

	@Override
	public IEpubPageInfo makeEpubPageInfo(ISv2PageData pageData) {
		return null;
	}

	@Override
	public TextureSource texture(int idx) {
		return mTexture != null ? mTexture[idx] : null;
	}

	@Override
	public boolean onTap(float x, float y, ISv2Area.ITapCallback callback) {
		return false;
	}
	@Override
	public boolean onFling(float startPosX, float posElapsedX, float VelocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onScroll(float e1e2xdiff, float e1e2ydiff) {
		return false;
	}

	@Override
	public void resetZoomAndScroll() {
		
	}
}
