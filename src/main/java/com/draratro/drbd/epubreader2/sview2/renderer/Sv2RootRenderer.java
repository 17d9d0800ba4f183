/*
 * Acts as the GLSurfaceView renderer that owns the shared GL programs, the dog-ear textures and a
 * set of page renderers, and forwards each frame, gesture and query to whichever page renderer
 * selectRenderer last chose. Most queries are passed to the ISv2RenderingInfo given at
 * construction and return fixed fallbacks when it is null. The GL callbacks have an order:
 * onSurfaceCreated builds the renderers and programs and clears the active one, onSurfaceChanged
 * records the pixel size and rebuilds the dog-ear VBO, and onDrawFrame selects a renderer lazily
 * when none is active. Gesture positions are divided by the surface size before being handed on,
 * so page renderers see fractions of the surface. When no renderer is active, the nested
 * DefaultEpubPageInfo builds page info from a single page.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;
import com.draratro.drbd.epubreader2.IEpubViewport.ViewportType;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.epubreader2.IEpubViewport;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.R;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.epubreader2.sview2.BitmapPool;
import com.draratro.drbd.epubreader2.sview2.DogEarVBO;
import com.draratro.drbd.epubreader2.sview2.IDogEarVBO;
import com.draratro.drbd.epubreader2.sview2.IMagnifyFeature;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.ISv2RenderingInfo;
import com.draratro.drbd.epubreader2.sview2.MagnifyFeature;
import com.draratro.drbd.epubreader2.sview2.Sv2WebtoonUniqueDataBridge;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import logging.Logger2;

import com.draratro.drbd.epubreader2.sview.CFIUtils;
import app.gl.GlTexture;
import app.gl.TextureSource;

/**
 * Implements both the GL thread callbacks and IRootRenderer; each page renderer is created with
 * this instance and calls back into it for programs, textures, sizes and settings.
 */
public class Sv2RootRenderer implements GLSurfaceView.Renderer, IRootRenderer{

	/**
	 * Being true, this makes the constructor turn on GL error checking and GL call logging
	 * whenever ri is a GLSurfaceView.
	 */
	private final static boolean PAUSE_RESUME_DEBUG = true;
	/**
	 * Renderers draw in a space two units across and two units high; onSurfaceChanged doubles
	 * pixel fractions to match it.
	 */
	private final static float viewportHeight = 2.0f;
	private final static float viewportWidth = 2.0f;
	private IDrawPageTextureProgram mDrawPageTextureProgram = null;
	private IDrawDogEarProgram mDrawDogEarProgram = null;
	private IDrawTapAreaProgram mDrawTapAreaProgram = null;
	private IDrawGridProgram mDrawGridProgram = null;
	private IDrawTextureProgram mDrawTextureProgram = null;
	private IDrawUtils mDrawUtils = null;
	private IDogEarVBO mDogEarVBO = null;
	private TextureSource mLeftDogEarTexture = null;
	private TextureSource mRightDogEarTexture = null;

	/**
	 * Holds page data, settings and render requests; nearly every method checks it for null, and
	 * all three GL callbacks do nothing without it.
	 */
	private ISv2RenderingInfo mRI = null;
	private ISv2Renderer mOmfHorizontalRenderer = null;
	private ISv2Renderer mOmfVerticalRenderer = null;
	private ISv2Renderer mWebtoonRenderer = null;
	/**
	 * onSurfaceCreated points the flip, fade and peel fields at this same slide instance, and the
	 * four spread fields at one spread instance, so these eight fields hold only two distinct
	 * objects.
	 */
	private ISv2Renderer mSv2SlideRenderer = null;
	private ISv2Renderer mSv2FlipRenderer = null;
	private ISv2Renderer mSv2FadeRenderer = null;
	private ISv2Renderer mSv2PeelRenderer = null;
	private ISv2Renderer mSv2SpreadSlideRenderer = null;
	private ISv2Renderer mSv2SpreadFlipRenderer = null;
	private ISv2Renderer mSv2SpreadFadeRenderer = null;
	private ISv2Renderer mSv2SpreadPeelRenderer = null;

	/**
	 * The active page renderer; it stays null until selectRenderer picks one and is reset to null
	 * on every onSurfaceCreated so the next frame reselects among the new instances.
	 */
	private ISv2Renderer mRenderer = null;

	private IScreenShotFeature screenShotFeature = null;
	private IMagnifyFeature magnifyFeature = null;
	private Context mAppContext = null;
	private IReaderApplication mApplication = null;
	/**
	 * With -1, selectRenderer leaves mRenderer null, so onDrawFrame keeps drawing nothing but the
	 * clear color.
	 */
	private int mPageTransitionEffect = -1;
	private int mSpreadOption = 0;	

	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Set to true only at the end of onSurfaceCreated and never set back to false here.
	 */
	private boolean bSurfaceInitialized = false;
	/**
	 * Runnables queued by callAfterNextRendering, drained on the GL thread at the end of a frame
	 * drawn with an active renderer.
	 */
	private ArrayList<Runnable> mPostEventList = new ArrayList<Runnable>();
	/**
	 * Pixels for 48dp; at a density of 3.0 this is 144 px.
	 */
	private final float minimumDogEarSize;



	private Sv2RootRenderer(Context context, ISv2RenderingInfo ri){
		if(ri instanceof GLSurfaceView){
			GLSurfaceView glSurfaceView = (GLSurfaceView) ri;
			if(PAUSE_RESUME_DEBUG){
				glSurfaceView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
			}
		}

		mAppContext = context.getApplicationContext();

		mRI = ri;

		// mApplication stays null for any other application class, so getLinkColor and the magnify
		// feature fall back.
		if(mAppContext.getApplicationContext() instanceof ReaderApplication){
			mApplication = (IReaderApplication) mAppContext.getApplicationContext();
		}

		mPageTransitionEffect = -1;
		mSpreadOption = 0;

		screenShotFeature = ScreenShotFeature.newInstance(context, this);

		// 48dp in pixels
		minimumDogEarSize = context.getResources().getDisplayMetrics().density * 48.0f;
	}

	
	public static Sv2RootRenderer newInstance(Context context, ISv2RenderingInfo ri){
		Sv2RootRenderer result = new Sv2RootRenderer(context, ri);
		return result;
	}


	/**
	 * The runnable runs after the next frame that has an active renderer; without mRI it is
	 * dropped and never runs.
	 */
	@Override
	public void callAfterNextRendering(Runnable runnable){
		if(mRI == null) return;
		mPostEventList.add(runnable);
		mRI.requestRender();
	}

	
	@Override
	public boolean checkAppFlags(int flag) {
		if(mRI != null){
			return mRI.checkAppFlags(flag);
		}
		return false;
	}

	
	/**
	 * Closes the screenshot feature, releases the page renderers' GL resources and empties the
	 * shared bitmap pool; the field references are left in place.
	 */
	@Override
	public void close(){
		if(screenShotFeature != null)
			screenShotFeature.close();

		releaseGLResources();
	
		BitmapPool.getInstance().clear();
	}


	@Override
	public void currentPageUpdated() {
		if(mRI != null) mRI.currentPageUpdated();
	}



	@Override
	public IDrawUtils drawUtils() {
		return mDrawUtils;
	}


	@Override
	public void forceShift(int direction){
		if(mRI != null){
			mRI.forceShift(direction);
		}
	}
	
	
	/**
	 * Only the webtoon renderer reports a scroll position; every other case reports 0.
	 */
	@Override
	public float getAbsolutePositionInPercent(){
		if(mRenderer instanceof Sv2WebtoonRenderer){
			return ((Sv2WebtoonRenderer) mRenderer).getAbsolutePositionInPercent();
		}
		return 0.0f;
	}
	
	
	@Override
	public int getContentDirection(){
		if(mRI != null){
			return mRI.getContentDirection();
		}
		return -1;
	}


	@Override
	public ISv2PageData getCurrentPageData(){
		if(mRI != null){
			return mRI.getCurrentPageData();
		}
		return null;
	}

	
	@Override
	public ISpreadPage getCurrentSpreadPage() {
		if(mRI != null){
			return mRI.getCurrentSpreadPage();
		}
		return null;
	}
	
	
	/**
	 * Reads Tick.getTick, whereas getFrameTick reads the tick that onDrawFrame refreshes once per
	 * frame.
	 */
	@Override
	public long getCurrentTick()
	{
		return Tick.getTick();
	}
	

	/**
	 * The fallbacks here and in the getters below are fixed values used only while mRI is null.
	 */
	@Override
	public int getDisplayOrientation(){
		if(mRI != null){
			return mRI.getDisplayOrientation();
		}
		return Configuration.ORIENTATION_LANDSCAPE;
	}


	@Override
	public float getDistanceForVolumeKey() {
		if(mRI != null){
			return mRI.getDistanceForVolumeKey();
		}
		return 0.67f;
	}


	@Override
	public IDogEarVBO getDogEarVBO() {
		return mDogEarVBO;
	}

	
	@Override
	public IDrawDogEarProgram getDrawDogEarProgram(){
		return mDrawDogEarProgram;
	}


	@Override
	public IDrawPageTextureProgram getDrawPageTextureProgram() {
		return mDrawPageTextureProgram;
	}


	@Override
	public IDrawTapAreaProgram getDrawTapAreaProgram() {
		return mDrawTapAreaProgram;
	}

	@Override
	public IDrawTextureProgram getDrawTextureProgram() {
		return mDrawTextureProgram;
	}



	@Override
	public long getDurationPerPage(){
		if(mRI != null){
			return mRI.getDurationPerPage();
		}
		return 500;
	}

	
	@Override
	public IEpubSetting getEpubSetting() {
		if(mRI != null){
			return mRI.getEpubSetting();
		}
		return null;
	}


	/**
	 * Returns the value stored by Tick.updateCurrentTick at the start of the current onDrawFrame.
	 */
	@Override
	public long getFrameTick() {
		return Tick.getCurrentTick();
	}


	@Override
	public TextureSource getLeftDogEarTexture() {
		return mLeftDogEarTexture;
	}


	/**
	 * Transparent black when there is no reader application; otherwise the application's array is
	 * returned directly.
	 */
	@Override
	public float[] getLinkColor() {
		float[] result = {0.0f, 0.0f, 0.0f, 0.0f};
		if(mApplication != null) {
			result = mApplication.getLinkColor();
		}
		return result;
	}
	
	
	@Override
	public IMagnifyFeature getMagnifyFeature() {
		return magnifyFeature;
	}

	@Override
	public long getMaxDuration() {
		if(mRI != null){
			return mRI.getMaxDuration();
		}
		return 1000;
	}


	@Override
	public float getMaxScrollDistance(){
		if(mRI != null){
			return mRI.getMaxScrollDistance(); 
		}
		return 2.5f;
	}
	
	
	@Override
	public long getMinDuration() {
		if(mRI != null){
			return mRI.getMinDuration();
		}
		return 500;
	}


	@Override
	public float getOverScrollLength(){
		if(mRI != null){
			return mRI.getOverScrollLength();
		}
		return 0.0f;
	}


	@Override
	public int getPageTransitionEffect(){
		return mPageTransitionEffect;
	}


	@Override
	public TextureSource getRightDogEarTexture() {
		return mRightDogEarTexture;
	}


	/**
	 * 1.0 without an active renderer, meaning unscaled.
	 */
	@Override
	public float getScaleFactor(){
		if(mRenderer != null){
			return mRenderer.getScaleFactor();
		}
		return 1.0f;
	}
	
	/**
	 * Both sizes are 0 until the first onSurfaceChanged.
	 */
	@Override
	public float getScreenHeight() {
		return surfaceHeight;
	}


	@Override
	public float getScreenWidth() {
		return surfaceWidth;
	}
	
	
	@Override
	public String getStartCfi(){
		if(mRI != null){
			return mRI.getStartCfi();
		}
		return null;
	}
	
	
	@Override
	public float getVelocityAdjust(){
		if(mRI != null){
			return mRI.getVelocityAdjust();
		}
		return 0.5f;
	}


	@Override
	public float getViewportHeight() {
		return viewportHeight;
	}


	@Override
	public float getViewportWidth() {
		return viewportWidth;
	}


	@Override
	public boolean isReady(){
		return bSurfaceInitialized;
	}




	@Override
	public boolean isShownPage(ISv2PageData pageData){
		if(mRenderer != null) return mRenderer.isShownPage(pageData);
		return false;
	}


	/**
	 * Decided by the active renderer's type; false when none is active.
	 */
	@Override
	public boolean isSpreadMode(){
		if((mRenderer instanceof ISv2SpreadPeelRenderer)
				||(mRenderer instanceof ISv2SpreadSlideRenderer)
				|| (mRenderer instanceof ISv2SpreadRenderer)){
			return true;
		}
		return false;
	}




	/**
	 * Without an active renderer this builds a DefaultEpubPageInfo from targetPage alone, so
	 * targetPage must not be null.
	 */
	@Override
	public IEpubPageInfo makeEpubPageInfo(ISv2PageData targetPage){
		if(mRenderer != null) return mRenderer.makeEpubPageInfo(targetPage);
		return new DefaultEpubPageInfo(targetPage);
	}


	/**
	 * Every nonzero id is passed on as 1; for example id -1 or 7 becomes 1.
	 */
	@Override
	public void nextPosition(int id){
		if(mRenderer != null){
			if(id == 0){
				mRenderer.nextPosition(0);
			}else{
				mRenderer.nextPosition(1);
			}
		}
	}


	@Override
	public boolean onDoubleTap(float x, float y){
		// Pixel positions become fractions; x = 540 on a 1080-pixel-wide surface becomes 0.5.
		if(mRenderer != null) return mRenderer.onDoubleTap(x / surfaceWidth, y / surfaceHeight);
		return false;
	}


	@Override
	public boolean onDown(float x, float y){
		if(mRenderer != null) return mRenderer.onDown(x / surfaceWidth, y / surfaceHeight);
		return false;
	}


	@Override
	public void onDrawFrame(GL10 gl) {
		if(mRI != null){
			// Blending is reset on every frame because the grid step below switches to a different
			// blend function.
			GLES20.glEnable(GL10.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			// app flag 1024 changes the clear color and draws the grid overlay
			if(mRI.checkAppFlags(1024)){
				GLES20.glClearColor(0.0f, 0.53333f, 0.53333f, 1.0f);
			}else{
				GLES20.glClearColor(0.53333f, 0.53333f, 0.53333f, 1.0f);
			}
			GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

			// Updated before any drawing, so everything drawn in this frame reads the same frame
			// tick.
			Tick.updateCurrentTick();

			// Makes the whole surface the draw target before any renderer draws.
			GLES20.glViewport( 0, 0, surfaceWidth, surfaceHeight );

			if(mRenderer != null){
				// Called on every frame right before draw, so a renderer's initGLResources must
				// tolerate repeated calls.
				mRenderer.initGLResources();
				mRenderer.draw();

				// Magnify and screenshot run after the page is drawn and before the grid overlay.
				if(magnifyFeature != null){
					magnifyFeature.draw(surfaceWidth, surfaceHeight);
				}
				if(screenShotFeature != null){
					screenShotFeature.process(surfaceWidth, surfaceHeight);
				}
				if(mRI.checkAppFlags(1024) && mDrawGridProgram != null){
					GLES20.glEnable(GLES20.GL_BLEND);
					// The grid uses GL_ONE as its source factor instead of the source alpha used
					// for pages; the next frame restores the page setting at its start.
					GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

					mDrawGridProgram.draw();
				}
				// Runs queued runnables first-in first-out; because emptiness is checked again
				// each time, a runnable that queues another one sees it run in the same frame.
				while(mPostEventList.isEmpty() == false){
					Runnable runnable = mPostEventList.remove(0);
					runnable.run();
				}
			}else{
				// No renderer yet: pick one from the stored effect and layout, then ask for
				// another frame to draw it; queued runnables wait. While the effect stays -1 the
				// pick gives null again, so each frame requests the next.
				selectRenderer(mPageTransitionEffect, mSpreadOption);
				mRI.requestRender();
			}

			// Frame syncing is skipped while webtoon mode is on.
			if(!(Sv2WebtoonUniqueDataBridge.getInstance().isWebtoonEnabled())){
				Tick.syncFrame();
			}
		}
	}


	@Override
	public boolean onFling(float x1, float y1, float x2, float y2) {
		if(mRenderer != null){
			return mRenderer.onFling( x1 / surfaceWidth, y1 / surfaceHeight, x2 / surfaceWidth, y2 / surfaceHeight );
		}
		return false;
	}


	@Override
	public void onPageChanged() {
		if(mRI != null)mRI.onPageChanged();
	}


	@Override
	public void onPageTurnCompleted(int previousPageOffset) {
		if(mRI != null)mRI.onPageTurnCompleted(previousPageOffset);
	}

	
	@Override
	public boolean onScale(float scale, float focusX, float focusY) {
		// The scale is passed unchanged; only the focus point is divided by the surface size.
		if(mRenderer != null) return mRenderer.onScale( scale, focusX / surfaceWidth, focusY / surfaceHeight);
		return false;
	}


	@Override
	public boolean onScaleBegin(float scale, float focusX, float focusY){
		if(mRenderer != null) return mRenderer.onScaleBegin( scale, focusX / surfaceWidth, focusY / surfaceHeight );
		return false;
	}


	@Override
	public void onScaleEnd(float scale, float focusX, float focusY){
		if(mRenderer != null) mRenderer.onScaleEnd( scale, focusX / surfaceWidth, focusY / surfaceHeight );
	}


	@Override
	public boolean onScroll(float dx, float dy){
		if(mRenderer != null){
			return mRenderer.onScroll(dx / surfaceWidth, dy / surfaceHeight);
		}
		return false;
	}


	@Override
	public boolean onScrollUp(float dx, float dy){
		if(mRenderer != null){
			return mRenderer.onScrollUp(dx / surfaceWidth, dy / surfaceHeight);
		}
		return false;
	}


	/**
	 * Example: a 1080x1920 surface at density 3.0 gives 1080 * 0.08 = 86.4 px, raised to the 144
	 * px minimum, doubled to 288, so the ratios are 288/1080 = 0.267 and 288/1920 = 0.15.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if(mRI == null){
			return;
		}

		Logger2.trace(width, height);

		surfaceWidth = width;
		surfaceHeight = height;

		GLES20.glViewport( 0, 0, surfaceWidth, surfaceHeight );

		// dog-ear: 8% of the shorter side, at least 48dp, converted to viewport units
		int sizePx = (surfaceWidth > surfaceHeight) ? surfaceHeight : surfaceWidth;
		float dogEarSize = ((float)sizePx) * 0.08f;
		if(dogEarSize < minimumDogEarSize) dogEarSize = minimumDogEarSize;
		dogEarSize *= 2.0f;
		float width_ratio = dogEarSize / surfaceWidth;
		float height_ratio = dogEarSize / surfaceHeight;

		// A new VBO replaces the previous one on each size change.
		mDogEarVBO = DogEarVBO.newInstance();
		mDogEarVBO.setSize( width_ratio, height_ratio );

		// Called after the size fields are stored, so mRI sees getScreenWidth and getScreenHeight
		// already updated.
		mRI.onSurfaceUpdated(width, height);
		Logger2.trace();
	}


	/**
	 * Runs whenever a GL context is created, so any GL objects from a previous context are no
	 * longer usable.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Logger2.trace();
		if(mRI == null){
			return;
		}

		ISv2PageData currentPageData = mRI.getCurrentPageData();
		if(currentPageData != null){
			// The current page and its two neighbours are cleaned up so their page data is
			// prepared again for the new context.
			currentPageData.cleanup();

			if(currentPageData.nextPageData() != null) currentPageData.nextPageData().cleanup();
			if(currentPageData.prevPageData() != null) currentPageData.prevPageData().cleanup();
		}


		if(mApplication instanceof ReaderApplication){
			int[] params = { -1 };
			// The queried texture size limit is handed to the application; params keeps -1 if the
			// query writes nothing.
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, params, 0);
			((ReaderApplication) mApplication).setMaxTextureSize(params[0]);
		}

		// Releases the previous renderer instances before they are replaced below.
		releaseGLResources();


		mOmfHorizontalRenderer = Sv2OmfHorizontalRenderer.newInstance(mAppContext, this);
		mOmfVerticalRenderer = Sv2OmfVerticalRenderer.newInstance(mAppContext, this);
		mWebtoonRenderer = Sv2WebtoonRenderer.newInstance(mAppContext, this);

		mSv2SlideRenderer = Sv2SlideRenderer.newInstance(mAppContext, this);
		mSv2FlipRenderer = mSv2SlideRenderer;
		mSv2FadeRenderer = mSv2SlideRenderer;
		mSv2PeelRenderer = mSv2SlideRenderer;

		mSv2SpreadSlideRenderer = Sv2SpreadRenderer.newInstance(mAppContext, this);
		mSv2SpreadFlipRenderer = mSv2SpreadSlideRenderer;
		mSv2SpreadFadeRenderer = mSv2SpreadSlideRenderer;
		mSv2SpreadPeelRenderer = mSv2SpreadSlideRenderer;

		mDrawPageTextureProgram = DrawPageTextureProgram.newInstance(mAppContext);
		mDrawDogEarProgram = DrawDogEarProgram.newInstance(mAppContext);
		mDrawTapAreaProgram = DrawTapAreaProgram.newInstance(mAppContext);
		mDrawGridProgram = DrawGridProgram.newInstance(mAppContext);
		mDrawTextureProgram = DrawTextureProgram.newInstance(mAppContext);
		mDrawUtils = DrawUtils.newInstance(mAppContext);

		if(mApplication != null){
			magnifyFeature = MagnifyFeature.newInstance(mAppContext, mApplication.getMagnifySetting());
		}

		// Forces the next onDrawFrame to run selectRenderer against the new instances.
		mRenderer = null;

		int[] textureHandles = {-1, -1};
		// Both texture names come from one call; index 0 receives the left dog-ear and index 1 the
		// right one.
		GLES20.glGenTextures(2, textureHandles, 0);
		Bitmap bitmap = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.bookmark_dogear_left);
		mLeftDogEarTexture = GlTexture.create(textureHandles[0], bitmap);
		// The bitmap is recycled right after GlTexture.create, so create must not keep it for
		// later use.
		bitmap.recycle();
		bitmap = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.bookmark_dogear_right);
		mRightDogEarTexture = GlTexture.create(textureHandles[1], bitmap);
		bitmap.recycle();

		Logger2.trace();
		// Set last, after every program and texture exists.
		bSurfaceInitialized = true;
	}


	@Override
	public void onSurfaceUpdated(int width, int height){
		if(mRI != null) mRI.onSurfaceUpdated(width, height);
	}
	
	

	@Override
	public boolean onTap(float x, float y, ISv2Area.ITapCallback callback){
		// Unlike the other gesture methods, the coordinates are passed through without being
		// divided by the surface size.
		if(mRenderer != null) return mRenderer.onTap(x, y, callback);
		return false;
	}


	@Override
	public void queueEvent(Runnable runnable){
		if(mRI != null) mRI.queueEvent(runnable);
	}


	/**
	 * Calls only five renderers; the flip, fade and peel fields and their spread versions share
	 * these instances, so they are covered as well.
	 */
	public void releaseGLResources()
	{
		if(mOmfHorizontalRenderer != null) mOmfHorizontalRenderer.releaseGLResources();
		if(mOmfVerticalRenderer != null) mOmfVerticalRenderer.releaseGLResources();
		if(mWebtoonRenderer != null) mWebtoonRenderer.releaseGLResources();
		if(mSv2SlideRenderer != null) mSv2SlideRenderer.releaseGLResources();
		if(mSv2SpreadSlideRenderer != null) mSv2SpreadSlideRenderer.releaseGLResources();
	}
	

	@Override
	public void requestRender(){
		if(mRI != null){
			mRI.requestRender();
		}
	}

	
	@Override
	public void resetZoomAndScroll(){
		if(mRenderer != null){
			mRenderer.resetZoomAndScroll();
		}
	}


	/**
	 * Only for the webtoon renderer: stores the start CFI as the jump target, then shows the
	 * current page from its top.
	 */
	public void resumeDrawPosition(){
		if(mRenderer instanceof Sv2WebtoonRenderer){
			Sv2WebtoonUniqueDataBridge.getInstance().setCfiStringForJump(getStartCfi());
			((Sv2WebtoonRenderer) mRenderer).showCurrentPageTop();
		}
	}



	/**
	 * Webtoon mode with a webtoon renderer ignores pageTransitionEffect and stores 4. Otherwise
	 * effects 0 to 3 choose between a single-page and a spread renderer by layout: 0 and 1 choose
	 * spread when the surface is wider than tall, 2 when it is taller than wide, 3 always spread,
	 * 4 always single. Example: effect 1, layout 0 on 1920x1080 gives the spread peel renderer. A
	 * square surface gives single for layouts 0 to 2. Values not listed leave mRenderer unchanged.
	 */
	@Override
	public void selectRenderer(int pageTransitionEffect, int layout) {
		// Effects 0 and 1 switch on this field and effects 2 and 3 switch on layout, which hold
		// the same value once this line has run.
		mSpreadOption =layout;

		Sv2WebtoonUniqueDataBridge ud = Sv2WebtoonUniqueDataBridge.getInstance();
		if(ud.isWebtoonEnabled() && (mWebtoonRenderer != null)){
			mRenderer = mWebtoonRenderer;
			if(mRenderer instanceof Sv2WebtoonRenderer){
				mPageTransitionEffect = 4;
				ud.setCfiStringForJump(getStartCfi());
			}
		}else{
			switch(pageTransitionEffect){
			case -1:
				mRenderer = null;
				break;
			case 0:
				switch(mSpreadOption){
				case 0:
					if(surfaceWidth > surfaceHeight) mRenderer = mSv2SpreadSlideRenderer;
					else mRenderer = mSv2SlideRenderer;
					break;
				case 1:
					if(surfaceWidth > surfaceHeight) mRenderer = mSv2SpreadSlideRenderer;
					else mRenderer = mSv2SlideRenderer;
					break;
				case 2:
					if(surfaceHeight > surfaceWidth) mRenderer = mSv2SpreadSlideRenderer;
					else mRenderer = mSv2SlideRenderer;
					break;
				case 3:
					mRenderer = mSv2SpreadSlideRenderer;
					break;
				case 4:
					mRenderer = mSv2SlideRenderer;
					break;
				default:
					break;
				}
				break;
			case 1:
				switch(mSpreadOption){
				case 0:
					if(surfaceWidth > surfaceHeight) mRenderer = mSv2SpreadPeelRenderer;
					else mRenderer = mSv2PeelRenderer;
					break;
				case 1:
					if(surfaceWidth > surfaceHeight) mRenderer = mSv2SpreadPeelRenderer;
					else mRenderer = mSv2PeelRenderer;
					break;
				case 2:
					if(surfaceHeight > surfaceWidth) mRenderer = mSv2SpreadPeelRenderer;
					else mRenderer = mSv2PeelRenderer;
					break;
				case 3:
					mRenderer = mSv2SpreadPeelRenderer;
					break;
				case 4:
					mRenderer = mSv2PeelRenderer;
					break;
				default:
					break;
				}
				break;
			case 2:
				switch(layout){
				case 0:
					if(surfaceWidth > surfaceHeight) mRenderer = mSv2SpreadFlipRenderer;
					else mRenderer = mSv2FlipRenderer;
					break;
				case 1:
					if(surfaceWidth > surfaceHeight) mRenderer = mSv2SpreadFlipRenderer;
					else mRenderer = mSv2FlipRenderer;
					break;
				case 2:
					if(surfaceHeight > surfaceWidth) mRenderer = mSv2SpreadFlipRenderer;
					else mRenderer = mSv2FlipRenderer;
					break;
				case 3:
					mRenderer = mSv2SpreadFlipRenderer;
					break;
				case 4:
					mRenderer = mSv2FlipRenderer;
					break;
				default:
					break;
				}
				break;
			case 3:
				switch(layout){
				case 0:
					if(surfaceWidth > surfaceHeight) mRenderer = mSv2SpreadFadeRenderer;
					else mRenderer = mSv2FadeRenderer;
					break;
				case 1:
					if(surfaceWidth > surfaceHeight) mRenderer = mSv2SpreadFadeRenderer;
					else mRenderer = mSv2FadeRenderer;
					break;
				case 2:
					if(surfaceHeight > surfaceWidth) mRenderer = mSv2SpreadFadeRenderer;
					else mRenderer = mSv2FadeRenderer;
					break;
				case 3:
					mRenderer = mSv2SpreadFadeRenderer;
					break;
				case 4:
					mRenderer = mSv2FadeRenderer;
					break;
				default:
					break;
				}
				break;
			case 4:
				mRenderer = mOmfVerticalRenderer;
				break;
			case 5:
				if(surfaceWidth > surfaceHeight){
					mRenderer = mOmfVerticalRenderer;
				}else{
					mRenderer = mOmfHorizontalRenderer;
				}
				break;
			default:
				break;
			}

			// Stored even when the value matched no case.
			mPageTransitionEffect = pageTransitionEffect;

		}


		// Marks the chosen renderer to reload its page data.
		if(mRenderer != null)mRenderer.setUpdateDataFlag();
		Logger2.trace(pageTransitionEffect, layout, ((mRenderer != null) ?  mRenderer.toString() : "unknown"));
	}
	


	@Override
	public void setCurrentPageData(ISv2PageData pageData, boolean hasBookmark){
		if(mRI != null){
			mRI.setCurrentPageData(pageData, hasBookmark);
		}
	}


	@Override
	public void setStartCfi(String value){
		if(mRI != null){
			mRI.setStartCfi(value);
		}
		// The webtoon renderer also receives the new start position as its jump target.
		if(mRenderer != null && (mRenderer instanceof Sv2WebtoonRenderer)) {
			Sv2WebtoonUniqueDataBridge.getInstance().setCfiStringForJump(value);
		}
	}



	@Override
	public void setUpdateDataFlag() {
		if(mRenderer != null){
			mRenderer.setUpdateDataFlag();
		}
	}


	
	@Override
	public void shift(int direction, ISv2RenderingInfo.IShiftCallback callback){
		if(mRI != null){
			mRI.shift(direction, callback);
		}
	}
	

	@Override
	public void shiftSpreadPage(int direction, ISv2RenderingInfo.IShiftCallback callback){
		if(mRI != null){
			mRI.shiftSpreadPage(direction, callback);
		}
	}
	

	/**
	 * The capture happens inside onDrawFrame, so a frame is requested; when mRI or the screenshot
	 * feature is null, the callback is never called.
	 */
	@Override
	public void takeAScreenShot(IRootRenderer.IScreenShotCallback callback){
		if(mRI != null && screenShotFeature != null){
			screenShotFeature.takeAScreenShot(new IScreenShotFeature.IScreenShotCallback(){

				@Override
				public void onScreenShot(Bitmap bitmap) {
					Logger2.trace();
					if(callback != null) callback.onScreenShot(bitmap);
				}	
			});
			mRI.requestRender();
		}
	}


	@Override
	public void setCurrentPageData(int pageIndex, boolean hasBookmark){
		if(mRI != null){
			mRI.setCurrentPageData(pageIndex, hasBookmark);
		}
	}


	/**
	 * Page info for a single page, used by makeEpubPageInfo when no renderer is active; as an
	 * inner class it keeps a reference to the outer renderer.
	 */
	public class DefaultEpubPageInfo extends SimpleEpubPageInfo{
		private int mBookmarkPosition = 0;
		private IEpubViewport mViewport = null;

		public DefaultEpubPageInfo(ISv2PageData targetPage){
			super(targetPage);

			// Spread values 0, 3 and 4 put a bookmark at position 2 when the page direction is 0
			// and at 1 otherwise; spread 1 always uses 1 and spread 2 always uses 2. Any other
			// spread value leaves the CFI, page number and bookmark fields at the values
			// SimpleEpubPageInfo gave them.
			switch(targetPage.getSpread()){
			case 0:
			case 3:
			case 4:
				if(targetPage.isBookmarked()){
					if(targetPage.getPageDirection() == 0){
						mBookmarkPosition = 2;
					}else{
						mBookmarkPosition = 1;
					}
					mLowerPageHasBookMark = true;
				}
				mLowerCfi = CFIUtils.toCfiString(targetPage.getCfiStep());
				mLowerPageNum = targetPage.getPageNumber();
				break;
			case 1:
				if(targetPage.isBookmarked()){
					mBookmarkPosition = 1;
					mLowerPageHasBookMark = true;
				}
				mLowerCfi = CFIUtils.toCfiString(targetPage.getCfiStep());
				mLowerPageNum = targetPage.getPageNumber();
				break;
			case 2:
				if(targetPage.isBookmarked()){
					mBookmarkPosition = 2;
					mLowerPageHasBookMark = true;
				}
				mLowerCfi = CFIUtils.toCfiString(targetPage.getCfiStep());
				mLowerPageNum = targetPage.getPageNumber();
				break;
			default:
				break;
			}

			// The viewport reports a single layout, an empty center rectangle and null left and
			// right viewports.
			mViewport = new IEpubViewport(){

				@Override
				public RectF getCenterViewport() {
					RectF result = new RectF();
					return result;
				}

				@Override
				public RectF getLeftViewport() {
					return null;
				}

				@Override
				public RectF getRightViewport() {
					return null;
				}

				@Override
				public ViewportType getViewportType() {
					return ViewportType.Single;
				}
			};
		}


		@Override
		public int getBookmarkPosition() {
			return mBookmarkPosition;
		}


		@Override
		public String getTocUrl() {
			return null;
		}


		@Override
		public IEpubViewport getViewport() {
			return mViewport;
		}	
	}


}
