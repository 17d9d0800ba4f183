/*
 * Renders up to three page bitmaps stacked vertically with OpenGL ES 2.0: the current page and the
 * pages before and after it. It also turns touch gestures into scrolling, zooming and tap
 * handling. Gesture callbacks mostly queue Runnables through mRootRenderer.queueEvent, and those
 * Runnables and draw() share the matrix array and the current_position/current_base values. Each
 * draw() advances any running position animation, clamps the position, refreshes page data and
 * textures, draws the pages with their tap areas, and then releases the next queued scroll
 * request. When the position has moved past half the current page, the root renderer is asked to
 * shift pages, and a callback re-bases the position so the picture stays put; initGLResources must
 * run before draw because page uploads go into the textures it creates.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.sview2.IDogEarVBO;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.ISv2RenderingInfo;
import com.draratro.drbd.epubreader2.sview2.MatrixHelper;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;
import com.draratro.drbd.epubreader2.sview2.area.Sv2Area;

import java.util.concurrent.ConcurrentLinkedDeque;

import app.gl.GlTexture;
import app.gl.TextureSource;

import logging.Logger2;

public class Sv2OmfVerticalRenderer implements ISv2OmfVerticalRenderer {

	/**
	 * Nine 4x4 matrices are packed into one float array, 16 floats per slot. The offsets below put
	 * drawing at 0, its work copy at 16, scaling at 32, scaling work at 48, the inverse at 64, the
	 * top page at 80, the centre page at 96, the bottom page at 112 and boundary work at 128, so
	 * the last slot ends at 144, exactly 16*kMatrixCounts.
	 */
	final private static int kMatrixCounts = 9;
	final private static int kDrawingMatrix = 0;
	final private static int kDrawingWork = kDrawingMatrix+16;
	final private static int kScalingMatrix = kDrawingWork+16;
	final private static int kScalingWork = kScalingMatrix+16;
	final private static int kDrawingInvert = kScalingWork+16;
	/**
	 * kCenterMatrix skips one slot past kDrawingInvert because kTopMatrix takes the slot right
	 * after it. The three page slots keep the values from the latest draw(), and onTap inverts
	 * them.
	 */
	final private static int kCenterMatrix = kDrawingInvert+32;
	final private static int kTopMatrix = kDrawingInvert+16;
	final private static int kBottomMatrix = kCenterMatrix+16;
	final private static int kBoundaryWork = kBottomMatrix+16;

	final private static float kMargin = 0.00f;
	/**
	 * onFling compares this against the squared fling speed, with the vertical part weighted by
	 * 0.8, to choose between an animated zoom scroll and a plain position adjustment.
	 */
	final private static float kZoomScrollThreshold = 1.f;
	/**
	 * Upper bound on the zoom factor; ScaleRunnable shrinks its step so the total never exceeds 4.
	 */
	final private static float maxScale = 4f;

	final private Context mContext;
	final private IRootRenderer mRootRenderer;
	private IPageVBO mVboTop;
	private IPageVBO mVboCurrent;
	private IPageVBO mVboBottom;
	private IAreaVBO mVboArea;

	/**
	 * Set by onScaleBegin and cleared by onDown; while it is set, onScroll and onFling ignore the
	 * gesture so a pinch does not also scroll.
	 */
	private boolean bPinchFlag = false;
	private float[] matrix = new float[16*kMatrixCounts];
	/**
	 * current_position is the translation applied to the centre page in model units, with y up;
	 * current_base is the position at the start of a drag, and ScrollRunnable offsets from it.
	 */
	private float current_base_x, current_base_y;
	private float current_position_x, current_position_y;
	private boolean bForceResetInterpolator;
	private IPositionInterpolator mPositionInterpolator;
	/**
	 * Queued from onDown so a new drag starts from the position as it is when the finger lands.
	 */
	private Runnable mSetBaseRunnable = new Runnable() {
		@Override
		public void run() {
			Logger2.debug(new Object[0]);
			current_base_x = current_position_x;
			current_base_y = current_position_y;
			mRootRenderer.requestRender();
		}
	};
	/**
	 * Used by checkBoundary to clamp the position against the visible area.
	 */
	private IViewportBoundary viewportBoundary = new ViewportBoundaryOmfVertical();

	/**
	 * Scroll requests from scrollUp/scrollDown wait here; mScrollRequest runs one of them only
	 * once the running animation has completed.
	 */
	private ConcurrentLinkedDeque<Runnable> scrollRequestQueue = new ConcurrentLinkedDeque<Runnable>();
	/**
	 * checkScrollRequestQueue re-queues this after every draw while requests remain, so queued
	 * scrolls play one after another instead of cutting each other off.
	 */
	private Runnable mScrollRequest = new Runnable() {
		@Override
		public void run() {
			if (!scrollRequestQueue.isEmpty()) {
				if (getInterpolator().isCompleted()) {
					Runnable command = scrollRequestQueue.poll();
					if (command != null) {
						command.run();
					}
				}
			}
		}
	};
	/**
	 * nextPosition maps 0 to this Runnable and 1 to mScrollDown; both go through scrollTo.
	 */
	private final Runnable mScrollUp = new Runnable() {
		public void run() {
			scrollTo(0);	//	↑
		}
	};
	private final Runnable mScrollDown = new Runnable() {
		public void run() {
			scrollTo(1);	//	↓
		}
	};

	private Runnable mScaleEndRunnable = new Runnable() {
		@Override
		public void run() {
			mRootRenderer.requestRender();
		}
	};

	private ISv2PageData pageDataTop;
	private ISv2PageData pageDataCenter;
	private ISv2PageData pageDataBottom;

	/**
	 * When set, the next updatePageData reloads all three pages whatever their validity; it is
	 * cleared there only when a centre page exists.
	 */
	private boolean bUpdateDataFlag = false;
	private boolean bSetupTextures = false;
	private TextureSource textureTop;
	private TextureSource textureCenter;
	private TextureSource textureBottom;
	/**
	 * GL texture names for the top, centre and bottom pages. glGenTextures fills them in
	 * initGLResources and purgeTextures deletes them.
	 */
	private int[] textures = { -1, -1, -1 };

	/**
	 * Page rectangles in model units from calcPageRect; their width works out to 2 and their
	 * height follows the bitmap's aspect ratio.
	 */
	private RectF topRect = new RectF();
	private RectF centerRect = new RectF();
	private RectF bottomRect = new RectF();

	private Runnable mAdjustPagePositionRunnable = new Runnable() {
		@Override
		public void run() {
			adjustPagePosition();
		}
	};

	/**
	 * Decides, after a drag or animation ends, whether the view has moved past the current page.
	 * If the page centre has moved up more than half the page height plus the gap, the root
	 * renderer shifts with code 1 and goUpCallback; if it has moved down by as much, with code 2
	 * and goDownCallback. Example at zoom 1 with a 1.6875-high page: the gap is 0.04, so the limit
	 * is 0.88375, and a y of 0.9 triggers the shift.
	 */
	private void adjustPagePosition() {
		Logger2.debug(new Object[] { current_position_x, current_position_y });
		//	上に繋げるか下に繋げるかの判定
		if (current_position_y > mVboCurrent.getModelHeight()/2+gap()+kMargin) {
			//	上に繋げる
			mRootRenderer.shift(1, goUpCallback);
		}
		else if (current_position_y < -(mVboCurrent.getModelHeight()/2+gap()+kMargin)) {
			//	下に繋げる
			mRootRenderer.shift(2, goDownCallback);
		}
		mRootRenderer.requestRender();
	}


	/**
	 * Only sets a flag. draw() applies it once the current page has a width, so a reset requested
	 * before any page is loaded is retried on later frames.
	 */
	private Runnable mResetZoomAndScroll = new Runnable() {
		@Override
		public void run() {
			bResetZoomAndScroll = true;
			mRootRenderer.requestRender();
		}
	};
	private boolean bResetZoomAndScroll = false;

	/**
	 * Creates the renderer without touching GL; textures are made later in initGLResources.
	 */
	public static Sv2OmfVerticalRenderer newInstance(Context context, IRootRenderer renderer) {
		Sv2OmfVerticalRenderer renderer2 = new Sv2OmfVerticalRenderer(context, renderer);
		Logger2.debug(new Object[] { renderer2.toString() });
		return renderer2;
	}

	/**
	 * The three page VBOs and the area VBO are reused for whichever pages are shown; init() leaves
	 * every matrix at identity and the position at 0.
	 */
	private Sv2OmfVerticalRenderer(Context context, IRootRenderer renderer) {
		mContext = context;
		mRootRenderer = renderer;
		mPositionInterpolator = AccDecPositionInterpolator.newInstance(context);
		mVboTop = new PageVBO();
		mVboCurrent = new PageVBO();
		mVboBottom = new PageVBO();
		mVboArea = new AreaVBO();
		init();
	}

	/**
	 * Resets all nine matrix slots to identity and sets the position and drag base to 0.
	 * initGLResources also calls this, so recreating GL resources resets scroll and zoom as well.
	 */
	private void init() {
		bForceResetInterpolator = true;
		current_base_x = current_position_x = 0;
		current_base_y = current_position_y = 0;
		for (int i = 0; i < kMatrixCounts; i++) {
			Matrix.setIdentityM(matrix, i*16);
		}
	}

	/**
	 * Builds the dog-ear rectangle in bitmap pixels and passes it to iface, returning what iface
	 * returns, or false when the root renderer has no dog-ear VBO. The dog-ear size is scaled by
	 * bitmap size over model size: a 0.2-wide dog ear on a 2-wide page of a 1000-pixel bitmap
	 * covers 100 pixels. Content direction 0 puts it at the top-right corner; any other value puts
	 * it at the top-left and sets bLeftDogEar.
	 */
	private boolean calcDogEarArea(final float viewportWidth, final float viewportHeight, final float textureWidth, final float textureHeight, final ICalcDogEarArea iface) {
		float dogEarRatioWidth = 0, dogEarRatioHeight = 0;
		IDogEarVBO dogEarVBO = mRootRenderer.getDogEarVBO();
		if (dogEarVBO != null) {
			dogEarRatioWidth = dogEarVBO.width() * (textureWidth / viewportWidth);
			dogEarRatioHeight = dogEarVBO.height() * (textureHeight / viewportHeight);

			float targetLeft, targetTop, targetRight, targetBottom;
			boolean bLeftDogEar = false;
			Sv2Area dogEarRect = new Sv2Area();
			if(mRootRenderer.getContentDirection() == 0 ){
				targetLeft = textureWidth - dogEarRatioWidth;
				targetTop = 0;
				targetRight = textureWidth;
				targetBottom = dogEarRatioHeight;
			} else {
				targetLeft = 0;
				targetTop = 0;
				targetRight = dogEarRatioWidth;
				targetBottom = dogEarRatioHeight;
				bLeftDogEar = true;
			}
			dogEarRect.left = targetLeft;
			dogEarRect.top = targetTop;
			dogEarRect.right = targetRight;
			dogEarRect.bottom = targetBottom;

			return iface.onResult(dogEarRect, bLeftDogEar);
		}

		return false;
	}

	/**
	 * Scales the bitmap to fill the screen width and returns a rectangle centred on the origin,
	 * with y up. The width works out to 2 and the height to 2*texH*screenW/(texW*screenH).
	 * Example: a 1000x1500 bitmap on a 1080x1920 screen gives height 1.6875, so top is 0.84375 and
	 * bottom is -0.84375.
	 */
	private void calcPageRect(final RectF rect, final Bitmap texture) {
		final float kTextureWidth = texture.getWidth();
		final float kTextureHeight = texture.getHeight();
		final float iw = mRootRenderer.getScreenWidth() / kTextureWidth;
		final float w = kTextureWidth * iw / mRootRenderer.getScreenWidth() * 2.f;
		final float h = kTextureHeight * iw / mRootRenderer.getScreenHeight() * 2.f;

		final float kPageWidth = w / 2.f;
		final float kPageHeight = h / 2.f;
		rect.left = -kPageWidth;
		rect.right = kPageWidth;

		rect.top = kPageHeight;
		rect.bottom = -kPageHeight;
	}

	/**
	 * Clamps current_position to the viewport boundary computed from scaling times drawing; when
	 * calcViewportBoundary returns false, the position is left unchanged. This runs at the start
	 * of each draw and after every zoom step.
	 */
	private void checkBoundary() {
		final float in_x = current_position_x;
		final float in_y = current_position_y;

		{
			final float[] rect = { 0, 0, 0, 0 };
			Matrix.multiplyMM(matrix, kBoundaryWork, matrix, kScalingMatrix, matrix, kDrawingMatrix);
			if (MatrixHelper.calcViewportBoundary(rect, 0, matrix, kBoundaryWork)) {
				viewportBoundary.boundaryCheck(mRootRenderer, rect, 0, mVboCurrent.getModelWidth(), mVboCurrent.getModelHeight(), in_x, in_y, new IViewportBoundary.IBoundaryCheckCallback() {
					@Override
					public void onResult(float out_x, float out_y) {
						current_position_x = out_x;
						current_position_y = out_y;
					}
				});
			}
		}
	}

	/**
	 * Called at the end of draw(). It also requests a render, so the queue keeps being polled on
	 * the following frames until it drains.
	 */
	private void checkScrollRequestQueue() {
		if (!scrollRequestQueue.isEmpty()) {
			mRootRenderer.queueEvent(mScrollRequest);
			mRootRenderer.requestRender();
		}
	}

	/**
	 * Tests whether a point in bitmap pixels lies in the dog-ear corner; the result is false
	 * whenever no dog-ear VBO exists.
	 */
	private boolean checkTapDogEar(final float viewportWidth, final float viewportHeight, final float textureWidth, final float textureHeight, final float ptx, final float pty) {
		return calcDogEarArea(viewportWidth, viewportHeight, textureWidth, textureHeight, new ICalcDogEarArea() {
			@Override
			public boolean onResult(ISv2Area dogEarRect, boolean bLeftDogEar) {
				return dogEarRect.contains(ptx, pty);
			}
		});
	}

	/**
	 * After a shift, cleans up the page data two steps away from the current page on the side
	 * given by direction: 2 means two pages after, and any other value means two pages before.
	 * Missing neighbours are skipped. bUpdateDataFlag is then set so updatePageData reloads all
	 * three visible pages.
	 */
	private void cleanUpPageData(int direction) {
		if (mRootRenderer.getCurrentPageData() != null) {
			if (direction == 2) {
				ISv2PageData pageData = mRootRenderer.getCurrentPageData().nextPageData();
				if (pageData != null) {
					if (pageData.nextPageData() != null) {
						pageData.nextPageData().cleanup();
					}
				}
			}
			else {
				ISv2PageData pageData = mRootRenderer.getCurrentPageData().prevPageData();
				if (pageData != null) {
					if (pageData.prevPageData() != null) {
						pageData.prevPageData().cleanup();
					}
				}
			}
		}
		bUpdateDataFlag = true;
	}

	/**
	 * Maps a focus coordinate to model x: 0 maps to -1, and with a viewport width of 2, 0.5 maps
	 * to 0. cvtFocusY flips the sign so that 0 maps to +1 at the top.
	 */
	private float cvtFocusX(final float pX) {
		return mRootRenderer.getViewportWidth() * pX - 1.f;
	}

	private float cvtFocusY(final float pY) {
		return 1.f - mRootRenderer.getViewportHeight() * pY;
	}

	/**
	 * Fills the area VBO with the area's quad and draws it in one flat colour using the page
	 * matrix at offset; it serves the debug outlines and the tap flash.
	 */
	private void drawAreaMarker(final int offset, final RectF rect, final ISv2Area area, final float kTextureWidth, final float kTextureHeight, final float[] color, final int color_offset) {
		mVboArea.setArea(rect, area, kTextureWidth, kTextureHeight);
		IDrawTapAreaProgram drawProgram = mRootRenderer.getDrawTapAreaProgram();
		mVboArea.bind();
		drawProgram.useProgram();
		drawProgram.set_uPVMatrix(matrix, offset);
		drawProgram.set_aPosition(mVboArea.stride(), 0);
		drawProgram.set_uColor(color, color_offset);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVboArea.counts());
		drawProgram.release();
		mVboArea.unbind();
	}

	private void drawAreaTexture(final int offset, final RectF rect, final ISv2Area area, final TextureSource texture, final float kTextureWidth, final float kTextureHeight) {
		mVboArea.setArea(rect, area, kTextureWidth, kTextureHeight);
		IDrawDogEarProgram drawProgram = mRootRenderer.getDrawDogEarProgram();
		// Uses texture unit 1, while page drawing binds page bitmaps on unit 0.
		int tex_index = 1;
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + tex_index);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTexId());
		mVboArea.bind();
		drawProgram.useProgram();
		drawProgram.set_uTex(tex_index);
		drawProgram.set_uPVMatrix(matrix, offset);
		drawProgram.set_aPosition(mVboArea.stride(), 0);
		drawProgram.set_aTexCoord(mVboArea.stride(), 3);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVboArea.counts());
		drawProgram.release();
		mVboArea.unbind();
	}

	/**
	 * Draws everything attached to one page after the page itself. Each area gets its texture, a
	 * link highlight when app flag 8192 is set, a blue debug outline when flag 2 is set, and a
	 * grey flash while its tap animation runs; the dog ear comes last. Does nothing when pageData
	 * is null.
	 */
	private void drawTapArea(final int offset, final RectF rect, final float kTextureWidth, final float kTextureHeight, final ISv2PageData pageData) {
		if (pageData != null) {
			for (final ISv2Area area : pageData.getSv2TapAreas()) {
				TextureSource texture = area.getTexture();
				if (texture != null) {
					drawAreaTexture(offset, rect, area, texture, kTextureWidth, kTextureHeight);
				}
				//	リンク表示
				if (mRootRenderer.checkAppFlags(8192)) {
					IDrawUtils utils = mRootRenderer.drawUtils();
					if (utils != null) {
						utils.drawLink(matrix, offset, rect, area, (int)kTextureWidth, (int)kTextureHeight, mRootRenderer.getLinkColor(), 0);
					}
				}

				// debug_rect:tap area outline表示
				if (mRootRenderer.checkAppFlags(2)) {
					drawAreaMarker(offset, rect, area, kTextureWidth, kTextureHeight, new float[] { 0.f, 0.f, 1.f, 0.2f }, 0);
				}

				//	タップアニメーション表示
				float anime_param = area.getAnimation();
				// The flash alpha is 0.8*cos((1-p)*π/2): 0.8 at p = 1, about 0.57 at p = 0.5, and
				// falling to 0 as p reaches 0. A p of 0 or less draws nothing.
				if (anime_param > 0) {
					drawAreaMarker(offset, rect, area, kTextureWidth, kTextureHeight, new float[] { 0.5f, 0.5f, 0.5f, (float) (0.8 * Math.cos((1.0 - anime_param) * Math.PI / 2)) }, 0);

				}
			}
			// The dog ear uses the page rectangle's width and height as the model size; its
			// texture appears only on bookmarked pages, and the callback's return value is not
			// used here.
			calcDogEarArea(rect.right - rect.left, rect.top - rect.bottom, kTextureWidth, kTextureHeight, new ICalcDogEarArea() {
				@Override
				public boolean onResult(ISv2Area dogEarRect, boolean bLeftDogEar) {
					// debug_rect:tap area outline表示
					if (mRootRenderer.checkAppFlags(2)) {
						drawAreaMarker(offset, rect, dogEarRect, kTextureWidth, kTextureHeight, new float[] { 0.f, 0.2f, 1.f, 0.2f }, 0);
					}
					if (pageData.isBookmarked()) {
						TextureSource dogEarTexture = bLeftDogEar ? mRootRenderer.getLeftDogEarTexture() : mRootRenderer.getRightDogEarTexture();
						if (dogEarTexture != null) {
							drawAreaTexture(offset, rect, dogEarRect, dogEarTexture, kTextureWidth, kTextureHeight);
						}
					}
					return false;
				}
			});
		}
	}

	/**
	 * Spacing between stacked pages in model units, divided by the zoom so it stays the same on
	 * screen: 0.04 at zoom 1 and 0.02 at zoom 2.
	 */
	private float gap() {
		return (0.04f / matrix[kScalingMatrix + 0]);
	}

	private IPositionInterpolator getInterpolator() {
		return mPositionInterpolator;
	}

	/**
	 * Clearing bSetupTextures lets the next initGLResources generate fresh names.
	 */
	private void purgeTextures() {
		GLES20.glDeleteTextures(textures.length, textures, 0);
		bSetupTextures = false;
	}

	/**
	 * Only enqueues the request; the scroll starts on a later frame, once no animation is running.
	 */
	private void scrollDown() {
		scrollRequestQueue.addLast(mScrollDown);
		mRootRenderer.requestRender();
	}

	/**
	 * Tick at which the current animation started; draw() passes the frame tick minus this value
	 * to the interpolator.
	 */
	private long startTick = 0;
	/**
	 * Starts an animation of the y position for one scroll step; x never changes. When the
	 * neighbour page in the checked direction plus the gap is at least as tall as the visible
	 * area, it steps within the pages by classifying where the current page's edges lie; the top
	 * page is checked for direction 1 and the bottom page for direction 0. Otherwise it jumps a
	 * whole page towards the neighbours. Does nothing without a centre page or when the boundary
	 * cannot be computed.
	 */
	private void scrollTo(final int direction) {
		if (pageDataCenter != null && mRootRenderer.getCurrentPageData() != null) {
			float	next_y;

			final float[] rect = { 0, 0, 0, 0 };
			// Same scaling-times-drawing product as in checkBoundary, giving the visible area in
			// model units.
			Matrix.multiplyMM(matrix, kBoundaryWork, matrix, kScalingMatrix, matrix, kDrawingMatrix);
			if (MatrixHelper.calcViewportBoundary(rect, 0, matrix, kBoundaryWork)) {
				// Entries 1 and 3 of the boundary result are used as the top and bottom of the
				// visible area.
				float boundary_top = rect[1];
				float boundary_bottom = rect[3];

				// Edges of the current page at its present position.
				float contentTop = current_position_y + mVboCurrent.getModelHeight()/2;
				float contentBottom = current_position_y - mVboCurrent.getModelHeight()/2;

				if ( ( direction == 1 && ( mVboTop.getModelHeight() + gap() ) >= (boundary_top - boundary_bottom) )
				  || ( direction == 0 && ( mVboBottom.getModelHeight() + gap() ) >= (boundary_top - boundary_bottom)) ) {
					// state: low bits tell whether the page top is above (1), inside (2) or below (3) the viewport,
					// high bits tell the same for the page bottom (4, 8, 12)
					int state;
					// Example: a page whose top is above the view and whose bottom is inside it
					// has state 1|8 = 9.
					if ( direction == 1 ) {
					// 前画像が画面以上のサイズ
					if(contentTop > boundary_top){
						state = 0x01;
					}else if(contentTop > boundary_bottom){
						state = 0x02;
					}else{
						state = 0x03;
					}
					if(contentBottom > boundary_top){
						state |= 0x04;
					}else if(contentBottom > boundary_bottom){
						state |= 0x08;
					}else{
						state |= 0x0c;
					}

					switch( state ){
					// Page wholly above the view: place its bottom edge one gap above the view's
					// top.
					case 5:
						next_y = boundary_top + gap() + mVboCurrent.getModelHeight()/2;
						break;
					// Page hanging over the top edge: if more of it sticks out above than its
					// bottom sits above the view's bottom, align its bottom with the view's
					// bottom; otherwise align its top with the view's top.
					case 9:
						if( contentTop - boundary_top > contentBottom - boundary_bottom) {
							next_y = boundary_bottom + mVboCurrent.getModelHeight()/2;
						} else {
							next_y = boundary_top - mVboCurrent.getModelHeight()/2;
						}
						break;
					// Page wholly inside the view: align its bottom with the view's bottom.
					case 10:
						next_y = boundary_bottom + mVboCurrent.getModelHeight()/2;
						break;
					// Page covering the whole view: align its top with the view's top.
					case 13:
						next_y = boundary_top - mVboCurrent.getModelHeight()/2;
						break;
					// Page top inside and bottom below the view: put its top one gap below the
					// view's bottom.
					case 14:
						next_y = boundary_bottom - gap() - mVboCurrent.getModelHeight()/2;
						break;
					// State 15 (page wholly below the view) and any other state keep the position;
					// the animation still runs from y to the same y for the 300 minimum.
					default:
						next_y = current_position_y;
						break;
					}
					} else {
					// 次画像が画面以上のサイズ
					if(boundary_bottom > contentBottom){
						// Same bit encoding as direction 1: 12, 8 or 4 for the page bottom below,
						// inside or above the view, and 3, 2 or 1 for the page top.
						state = 0x0c;
					}else if(boundary_top > contentBottom){
						state = 0x08;
					}else{
						state = 0x04;
					}
					if(boundary_bottom > contentTop){
						state |= 0x03;
					}else if(boundary_top > contentTop){
						state |= 0x02;
					}else{
						state |= 0x01;
					}

					switch( state ){
					// Top above and bottom inside the view: place the page bottom one gap above
					// the view's top.
					case 9:
						next_y = boundary_top + gap() + mVboCurrent.getModelHeight()/2;
						break;
					// Page wholly inside the view: align its top with the view's top.
					case 10:
						next_y = boundary_top - mVboCurrent.getModelHeight()/2;
						break;
					// Page covering the view: align its bottom with the view's bottom.
					case 13:
						next_y = boundary_bottom + mVboCurrent.getModelHeight()/2;
						break;
					// Top inside and bottom below the view: if the page top is further below the
					// view's top than its bottom is below the view's bottom, align the bottom
					// edges; otherwise align the top edges.
					case 14:
						if( boundary_top - contentTop > boundary_bottom - contentBottom) {
							next_y = boundary_bottom + mVboCurrent.getModelHeight()/2;
						} else {
							next_y = boundary_top - mVboCurrent.getModelHeight()/2;
						}
						break;
					// Page wholly below the view: put its top one gap below the view's bottom.
					case 15:
						next_y = boundary_bottom - gap() - mVboCurrent.getModelHeight()/2;
						break;
					// State 5 (page wholly above the view) keeps the position.
					default:
						next_y = current_position_y;
						break;
					}
					}
				} else {
					// The neighbour is shorter than the visible area, so the step moves a whole
					// page. Direction 1 reads the previous pages and any other value reads the
					// next pages.
					float next_base;
					ISv2PageData pageNext, pageNext2, pageData = mRootRenderer.getCurrentPageData();
					if (pageData != null) {
						pageNext = pageData.prevPageData();			//	direction == 1
						pageNext2 = pageData.nextPageData();

						if (direction == 1) {
							// With two previous pages present and a top page shorter than 2, y
							// becomes -(hCur/2 + hTop/2 + gap), mirroring the top page's offset in
							// draw(), which brings the top page's centre to 0. Example: both pages
							// 1.6875 high with a gap of 0.04 give y = -1.7275.
							if (pageNext != null && pageNext.prevPageData() != null) {
								//	次の次もある
								final float top_height = mVboTop.getModelHeight();
								if (top_height < 2) {
									next_base = -mVboCurrent.getModelHeight() / 2 - top_height / 2;
									next_y = next_base - gap();
								} else {
									// A top page of height 2 or more goes to -1 - hTop/2 - gap
									// instead; with hTop 3 and a gap of 0.04, that is -2.54.
									next_base = (-1 - top_height / 2 - gap());
									next_y = next_base;
								}
							} else {
								//	次の次が無い
								next_base = boundary_top - mVboCurrent.getModelHeight() / 2 - mVboCurrent.getModelHeight();
								// With fewer than two previous pages, next_base is the boundary
								// top minus 1.5 current page heights; a top of 1 and a 1.6875 page
								// give -1.53125.
								next_y = next_base;
							}
						}
						else {
							// The bottom-page cases mirror the top ones with the signs reversed. y
							// = hBot/2 + hCur/2 + gap brings the bottom page's centre to 0, and a
							// bottom page of height 2 or more goes to 1 + hBot/2 + gap.
							if (pageNext2 != null && pageNext2.nextPageData() != null) {
								//	次もある
								final float bot_height = mVboBottom.getModelHeight();
								if (bot_height < 2) {
									next_base = bot_height / 2 + mVboCurrent.getModelHeight() / 2;
									next_y = next_base + gap();
								} else {
									next_base = (1 + bot_height / 2 + gap());
									next_y = next_base;
								}
							} else {
								//	次が無い
								next_base = boundary_bottom + mVboCurrent.getModelHeight() / 2;
								// With fewer than two following pages, y is the boundary bottom
								// plus 1.5 current page heights.
								next_y = next_base + mVboCurrent.getModelHeight();
							}
						}
					}
					else {
						next_y = current_position_y;
					}
				}

				final float start_x = current_position_x;
				final float start_y = current_position_y;
				final float end_x = start_x;
				final float end_y = next_y;
				// Duration grows with the square of the distance, at 10 per unit squared, with 300
				// as the floor. A 2-unit move gives 40, which is raised to 300; only moves longer
				// than about 5.48 units exceed the floor.
				final long duration = Math.round((end_y - start_y) * (end_y - start_y) * 10);
				final float[] start = { start_x, start_y };
				final float[] end = { end_x, end_y };
				Logger2.debug(new Object[] { end_y, (duration<300 ? 300 : duration) });
				// Stored so draw() can feed the elapsed ticks to the interpolator.
				startTick = mRootRenderer.getCurrentTick();
				getInterpolator().setInitialPosition(start, end, (duration<300 ? 300 : duration));
				mRootRenderer.requestRender();
			}
		}
	}

	private void scrollUp() {
		scrollRequestQueue.addLast(mScrollUp);
		mRootRenderer.requestRender();
	}

	/**
	 * Resets zoom and places the current page. A page taller than the viewport gets its top-left
	 * corner at the viewport's top-left; e.g. a 2x2 viewport and a 2x3 page give x 0 and y -0.5,
	 * so the page top lands at 1. A shorter page is centred, except that a first page (no previous
	 * data) is pinned to the top and a last page (no next data) to the bottom; a lone page with
	 * neither counts as first.
	 */
	private void showCurrentPageTop() {
		Logger2.debug(new Object[0]);
		Matrix.setIdentityM(matrix, kScalingMatrix);
		Matrix.setIdentityM(matrix, kDrawingMatrix);
		if (mVboCurrent.getModelHeight() > mRootRenderer.getViewportHeight()) {
			//	単一ページがviewportと同じかそれ以上なので、
			//	ページ左上を画面左上に合わせる
			current_position_x = -mRootRenderer.getViewportWidth() / 2 + mVboCurrent.getModelWidth() / 2;
			current_position_y = mRootRenderer.getViewportHeight() / 2 - mVboCurrent.getModelHeight() / 2;
		}
		else {
			//	頭か最後なので、頭合わせつつ中央寄り
			current_position_x = 0;
			current_position_y = 0;
			ISv2PageData pageData = mRootRenderer.getCurrentPageData();
			if (pageData != null) {
				if (pageData.prevPageData() == null) {
				//	prev page is null, meaning the first page of book is on the view.
					current_position_y = mRootRenderer.getViewportHeight() / 2 - mVboCurrent.getModelHeight() / 2;
				}
				else if (pageData.nextPageData() == null) {
				//	next page is null, meaning the last page of book is on the view.
					current_position_y = -mRootRenderer.getViewportHeight() / 2 + mVboCurrent.getModelHeight() / 2;
				}
			}
		}
		mRootRenderer.requestRender();
	}

	/**
	 * Takes the three visible pages from the root renderer's current page and its neighbours, then
	 * refreshes their bitmaps, rectangles, textures and VBO geometry. The centre page is refreshed
	 * when invalid, when bUpdateDataFlag is set, or when updateFrame reports a new animation
	 * frame; the neighbours are refreshed only when invalid or flagged. The texture and VBO are
	 * rewritten only when the page has a bitmap and reports isUpdated.
	 */
	private void updatePageData() {

		this.pageDataCenter = mRootRenderer.getCurrentPageData();

		this.pageDataTop = null;
		this.pageDataBottom = null;

			if (this.pageDataCenter != null) {

			this.pageDataTop = this.pageDataCenter.prevPageData();
			this.pageDataBottom = this.pageDataCenter.nextPageData();
		
			boolean bAnime = false;
				{
				// updateFrame is only asked of valid pages, and a new frame also requests another
				// render so the animation keeps playing.
				if (this.pageDataCenter.isValid() && this.pageDataCenter.updateFrame(mRootRenderer.getFrameTick())) {
						bAnime = true;
						mRootRenderer.requestRender();
					}
					if (this.pageDataCenter.isValid() == false || bUpdateDataFlag || bAnime) {
					// A true result from update tells the root renderer that the current page
					// changed.
					if (this.pageDataCenter.update(this)) {
							mRootRenderer.currentPageUpdated();
						}
						final Bitmap page_texture = this.pageDataCenter.getBitmap();
						if (page_texture != null) {
							// The rectangle is recomputed whenever a bitmap exists, even when the
							// texture is kept.
							calcPageRect(centerRect, page_texture);
						if (this.pageDataCenter.isUpdated()) {
								textureCenter.setBitmap(page_texture, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
								mVboCurrent.setPageRect(centerRect, page_texture.getWidth(), page_texture.getHeight());
							}
						}
					}

				if (pageDataTop != null) {
					if (pageDataTop.isValid() == false || bUpdateDataFlag) {
						pageDataTop.update(this);
						final Bitmap page_texture = pageDataTop.getBitmap();
						if (page_texture != null) {
							calcPageRect(topRect, page_texture);
						if (pageDataTop.isUpdated()) {
								textureTop.setBitmap(page_texture, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
								mVboTop.setPageRect(topRect, page_texture.getWidth(), page_texture.getHeight());
							}
						}
					}
				}
				if (pageDataBottom != null) {
					if (pageDataBottom.isValid() == false || bUpdateDataFlag) {
						pageDataBottom.update(this);
						final Bitmap page_texture = pageDataBottom.getBitmap();
						if (page_texture != null) {
							calcPageRect(bottomRect, page_texture);
						if (pageDataBottom.isUpdated()) {
								textureBottom.setBitmap(page_texture, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
								mVboBottom.setPageRect(bottomRect, page_texture.getWidth(), page_texture.getHeight());
							}
						}
					}
				}
				// Cleared only after all three pages have been checked, and only when a centre
				// page exists, so a flag set while there is no current page waits for one.
				bUpdateDataFlag = false;
			}
		}
	}

	//	position interpolator
	private IPositionInterpolator.IResult onPositionResult = new IPositionInterpolator.IResult() {
		@Override
		public void onPosition(float x, float y, float t, float scale, float v, float a) {
			Logger2.debug(new Object[] { x, y });
			// Each interpolated position is applied through a queued ScrollAbsRunnable rather than
			// written here directly.
			mRootRenderer.queueEvent(new ScrollAbsRunnable(x, y));
		}
	};

	//	goUp / goDown callback
	private ISv2RenderingInfo.IShiftCallback goUpCallback = new ISv2RenderingInfo.IShiftCallback() {
		@Override
		public void onCompleted(int direction) {
			// Direction 0 means nothing shifted, so the position is left alone.
			if (direction != 0) {
				cleanUpPageData(direction);
				updatePageData();	//	pageDataを現在の状態へ更新
			// At zoom 1 with a page shorter than 2 minus the gap, the new page is centred.
			// Otherwise the position drops by half the current and top heights plus the gap; if
			// the old current page is now drawn as the top page, this matches its old offset, so
			// the picture does not jump. Example: two 1.6875 pages and y 0.9 give 0.9 - 1.7275 =
			// -0.8275. The base moves too, so a drag still in progress continues from the new
			// position.
			if (matrix[kScalingMatrix + 0] == 1.f && mVboCurrent.getModelHeight() < 2.f-gap()) {
					//	繋げる先が2.f未満、単一ページが画面より小さいなら画面真ん中に合わせる
					current_position_y = 0;
					current_base_x = current_position_x;
					current_base_y = current_position_y;
				}
				else {
					//	繋げる先が2.f以上
					current_position_y = current_position_y - (((mVboCurrent.getModelHeight() + mVboTop.getModelHeight()) / 2.f) + gap());
					current_base_x = current_position_x;
					current_base_y = current_position_y;
				}
				Logger2.debug(new Object[] { current_position_y });
			}
		}
	};

	private ISv2RenderingInfo.IShiftCallback goDownCallback = new ISv2RenderingInfo.IShiftCallback() {
		@Override
		public void onCompleted(int direction) {
			if (direction != 0) {
				cleanUpPageData(direction);
				updatePageData();	//	pageDataを現在の状態へ更新
			if (matrix[kScalingMatrix + 0] == 1.f && mVboCurrent.getModelHeight() < 2.f-gap()) {
					//	繋げる先が2.f未満、単一ページが画面より小さいなら画面真ん中に合わせる
					current_position_y = 0;
					current_base_x = current_position_x;
					current_base_y = current_position_y;
				}
				else {
					// Mirror of goUpCallback: adds half the current and bottom heights plus the
					// gap.
					current_position_y = current_position_y + (((mVboCurrent.getModelHeight() + mVboBottom.getModelHeight()) / 2.f) + gap());
					current_base_x = current_position_x;
					current_base_y = current_position_y;
				}
				Logger2.debug(new Object[] { current_position_y });
			}
		}
	};

	/**
	 * Receives the dog-ear rectangle in bitmap pixels and whether it sits on the left; its return
	 * value becomes calcDogEarArea's result.
	 */
	public interface ICalcDogEarArea {
		boolean onResult(ISv2Area rect, boolean bLeftDogEar);
	}

	/**
	 * Runs only while no textures exist, so repeated calls do nothing until releaseGLResources.
	 */
	@Override
	public void initGLResources() {
		if (bSetupTextures == false) {
			init();
			GLES20.glGenTextures(textures.length, textures, 0);
			textureTop = GlTexture.wrap(textures[0]);
			textureCenter = GlTexture.wrap(textures[1]);
			textureBottom = GlTexture.wrap(textures[2]);
			bSetupTextures = true;
		}
	}

	/**
	 * Does the per-frame work in a fixed order. It advances the animation, clamps the position,
	 * refreshes page data and applies a pending reset. It then draws the centre, top and bottom
	 * pages, each followed by its tap areas, and finally polls the scroll queue. Another render is
	 * requested while an animation runs, while the centre page is missing, invalid or animated, or
	 * while a reset waits.
	 */
	@Override
	public void draw() {

		if (getInterpolator().isCompleted() == false) {
			Logger2.debug(new Object[] { startTick, mRootRenderer.getFrameTick() });
			// getPosition reports positions through onPositionResult; a true return queues
			// adjustPagePosition.
			if (getInterpolator().getPosition(mRootRenderer.getFrameTick() - startTick, onPositionResult)) {
				mRootRenderer.queueEvent(mAdjustPagePositionRunnable);
			}
			mRootRenderer.requestRender();
		}

		Logger2.debug(new Object[] { toString() });

		final ISv2PageData kPageDataCurrent;
		final ISv2PageData kPageDataTop;
		final ISv2PageData kPageDataBottom;

		Logger2.debug(current_position_x, current_position_y, mRootRenderer.getFrameTick());

		checkBoundary();

		Logger2.debug(current_position_x, current_position_y);

		updatePageData();

		if ( pageDataCenter == null || pageDataCenter.isValid() == false || pageDataCenter.hasAnimation() ) {
			mRootRenderer.requestRender();
		}

		if (bResetZoomAndScroll) {
			if (mVboCurrent.getModelWidth() > 0) {
				showCurrentPageTop();
				bResetZoomAndScroll = false;
			}
			else {
				mRootRenderer.requestRender();
			}
		}
		// kDrawingWork = scaling × drawing; it is copied into each page slot before that page's
		// translation is applied.
		Matrix.multiplyMM(matrix, kDrawingWork, matrix, kScalingMatrix, matrix, kDrawingMatrix);
		// Only valid pages are drawn; invalid ones are skipped this frame.
		kPageDataTop = (pageDataTop != null && pageDataTop.isValid() ? pageDataTop : null);
		kPageDataCurrent = (pageDataCenter != null && pageDataCenter.isValid() ? pageDataCenter : null);
		kPageDataBottom = (pageDataBottom != null && pageDataBottom.isValid() ? pageDataBottom : null);
		IDrawPageTextureProgram drawProgram = mRootRenderer.getDrawPageTextureProgram();
		// Height of the centre page rectangle, used to stack the neighbours; it stays 0 when the
		// centre page has no bitmap.
		float dist = 0.f;
		if (kPageDataCurrent != null) {
			System.arraycopy(matrix, kDrawingWork, matrix, kCenterMatrix, 16);
			Matrix.translateM(matrix, kCenterMatrix, current_position_x, current_position_y, 0.0f);
			final Bitmap page_texture = kPageDataCurrent.getBitmap();
			if (page_texture != null) {
				RectF r = centerRect;
				dist = r.top - r.bottom;

				// 描画呼び出し；
				{
				mVboCurrent.bind();
				drawProgram.useProgram();
					int tex_index = 0;
				// Page bitmaps always go through texture unit 0.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + tex_index);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureCenter.getTexId());
				drawProgram.set_uTex(tex_index);
				drawProgram.set_uPVMatrix(matrix, kCenterMatrix);
				drawProgram.set_uBitmapSize(page_texture.getWidth(), page_texture.getHeight());
				drawProgram.set_aPosition(mVboCurrent.stride(), 0);
				drawProgram.set_aTexCoord(mVboCurrent.stride(), 3);
					// App flag 1024 turns on the shader's mark flag, for the centre page only.
					if (mRootRenderer.checkAppFlags(1024)) {
					drawProgram.set_uMarkFlag(1);
				}
					else {
					drawProgram.set_uMarkFlag(0);
				}
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVboCurrent.counts());
				drawProgram.release();
				mVboCurrent.unbind();
				}

				//	draw user-areas.
				//	現在の頁に定義されているTAP-AREAを描画します
				drawTapArea(kCenterMatrix, centerRect, page_texture.getWidth(), page_texture.getHeight(), pageDataCenter);
			}
		}
		if (kPageDataTop != null) {
			final Bitmap page_texture = kPageDataTop.getBitmap();
			if (page_texture != null) {
				System.arraycopy(matrix, kDrawingWork, matrix, kTopMatrix, 16);
				// The top page centre sits (hTop + dist)/2 + gap above the current page centre,
				// leaving one gap between the edges: with both heights at 1.6875 and y 0, it is at
				// 1.7275.
				Matrix.translateM(matrix, kTopMatrix, current_position_x, (mVboTop.getModelHeight() + dist) / 2.f + gap() + current_position_y, 0.0f);
				{
					// 描画呼び出し；
				{
					mVboTop.bind();
					drawProgram.useProgram();
					int tex_index = 0;
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + tex_index);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureTop.getTexId());
					drawProgram.set_uTex(tex_index);
					drawProgram.set_uPVMatrix(matrix, kTopMatrix);
					drawProgram.set_uBitmapSize(page_texture.getWidth(), page_texture.getHeight());
					drawProgram.set_aPosition(mVboTop.stride(), 0);
					drawProgram.set_aTexCoord(mVboTop.stride(), 3);
					drawProgram.set_uMarkFlag(0);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVboTop.counts());
					drawProgram.release();
					mVboTop.unbind();
				}
				//	draw user-areas.
				//	前の頁に定義されているTAP-AREAを描画します
				drawTapArea(kTopMatrix, topRect, page_texture.getWidth(), page_texture.getHeight(), pageDataTop);
				}
			}
		}
		if (kPageDataBottom != null) {
			final Bitmap page_texture = kPageDataBottom.getBitmap();
			if (page_texture != null) {
				System.arraycopy(matrix, kDrawingWork, matrix, kBottomMatrix, 16);
				// The bottom page mirrors the top one, stacked below the current page.
				Matrix.translateM(matrix, kBottomMatrix, current_position_x, current_position_y - ((dist + mVboBottom.getModelHeight()) / 2.f + gap()), 0.0f);
				{
				// 描画呼び出し；
				{
				mVboBottom.bind();
				drawProgram.useProgram();
					int tex_index = 0;
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + tex_index);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureBottom.getTexId());
				drawProgram.set_uTex(tex_index);
				drawProgram.set_uPVMatrix(matrix, kBottomMatrix);
				drawProgram.set_uBitmapSize(page_texture.getWidth(), page_texture.getHeight());
				drawProgram.set_aPosition(mVboBottom.stride(), 0);
				drawProgram.set_aTexCoord(mVboBottom.stride(), 3);
				drawProgram.set_uMarkFlag(0);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVboBottom.counts());
				drawProgram.release();
				mVboBottom.unbind();
				}
				//	draw user-areas.
				//	後ろの頁に定義されているTAP-AREAを描画します
				drawTapArea(kBottomMatrix, bottomRect, page_texture.getWidth(), page_texture.getHeight(), pageDataBottom);
				}
			}
		}
		// Polled after drawing so a queued scroll can start once the running animation has
		// completed.
		checkScrollRequestQueue();
	}

	@Override
	public int getContentDirection() {
		return mRootRenderer.getContentDirection();
	}

	/**
	 * Always 0 for this renderer.
	 */
	@Override
	public int getPageTransitionDirection() {
		return 0;
	}

	/**
	 * Zoom factor read from the x scale of the scaling matrix; translations never change that
	 * element.
	 */
	@Override
	public float getScaleFactor() {
		return matrix[kScalingMatrix+0];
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
	public float getViewportHeight() {
		return mRootRenderer.getViewportHeight();
	}

	@Override
	public float getViewportWidth() {
		return mRootRenderer.getViewportWidth();
	}

	/**
	 * Compares by reference against the three pages taken in the last updatePageData.
	 */
	@Override
	public boolean isShownPage(ISv2PageData pageData) {
		return (pageDataCenter == pageData || pageDataTop == pageData || pageDataBottom == pageData);
	}

	@Override
	public IEpubPageInfo makeEpubPageInfo(ISv2PageData pageData) {
		return new EpubPageInfoForOmfVertical(pageData);
	}

	/**
	 * 1 and 0 enqueue scroll requests; other values are ignored.
	 */
	@Override
	public void nextPosition(int direction) {
		switch (direction) {
		case 1:			//	↓
			scrollDown();
			break;
		case 0:			//	↑
			scrollUp();
			break;
		}
	}

	/**
	 * Toggles zoom. At exactly 1, it zooms 2x about the pivot, keeping that point fixed on screen;
	 * any other zoom resets to 1.
	 */
	public class DoubleTapRunnable implements Runnable {
		private float mPivotX, mPivotY;
		public DoubleTapRunnable(final float x, final float y) {
			mPivotX = x;
			mPivotY = y;
		}
		@Override
		public void run() {
			if (matrix[kScalingMatrix + 0] == 1.f) {
				Matrix.setIdentityM(matrix, kScalingMatrix);
				Matrix.translateM(matrix, kScalingMatrix, mPivotX, mPivotY, 0.0f);
				Matrix.scaleM(matrix, kScalingMatrix, 2.f, 2.f, 1.f);
				Matrix.translateM(matrix, kScalingMatrix, -mPivotX, -mPivotY, 0.0f);
			}
			else {
				Matrix.setIdentityM(matrix, kScalingMatrix);
			}
			mRootRenderer.requestRender();
		}
	};

	/**
	 * Converts the touch point with cvtFocusX/Y and queues the toggle; always returns false.
	 */
	@Override
	public boolean onDoubleTap(final float pX, final float pY) {
		float ptx = cvtFocusX(pX);
		float pty = cvtFocusY(pY);
		DoubleTapRunnable r =
		new DoubleTapRunnable(ptx, pty);
		mRootRenderer.queueEvent(r);
		return false;
	}

	/**
	 * Ends any pinch state and queues capture of the drag base.
	 */
	@Override
	public boolean onDown(float x, float y) {
		Logger2.debug(new Object[0]);
		bPinchFlag = false;
		mRootRenderer.queueEvent(mSetBaseRunnable);
		return true;
	}

	/**
	 * Ignored during a pinch or while an animation runs. When zoomed, a fast fling starts a short
	 * glide and a slow one only re-checks the page position. At zoom 1, a vertical speed above 0.3
	 * in either direction (squared, above 0.09) queues one step: positive values go to scrollDown
	 * and negative ones to scrollUp.
	 */
	@Override
	public boolean onFling(float pX, float pY, final float pVelocityX, final float pVelocityY) {
		Logger2.debug(new Object[] { pX, pY, pVelocityX, pVelocityY });

		if (bPinchFlag == false) {

			if (getInterpolator().isCompleted()) {

				if (matrix[kScalingMatrix + 0] != 1.f) {
					// Example: vx 0 and vy 1.2 give (0.96)² = 0.9216, which is under 1, so the
					// page position is adjusted instead.
					if (pVelocityY * 0.8f * pVelocityY * 0.8f + pVelocityX * pVelocityX > kZoomScrollThreshold) {
						//	ZoomScroller
						mRootRenderer.queueEvent(new ZoomScrollerRunnable(pVelocityX, pVelocityY));
					}

					else {
						mRootRenderer.queueEvent(mAdjustPagePositionRunnable);
					}
					return true;
				}

				//	vertical velocity above 0.3
				if (pVelocityY * pVelocityY > 0.09f) {
					if (pVelocityY > 0.f) {
						scrollDown();
					}
					else {
						scrollUp();
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean onScale(final float pScaleFactor, final float pX, final float pY) {
		mRootRenderer.queueEvent(new ScaleRunnable(pScaleFactor, pX, pY));
		return true;
	}

	@Override
	public boolean onScaleBegin(float pX, float pY,     final float pPinchDistanceCurrent) {
		bPinchFlag = true;
		return true;
	}

	@Override
	public boolean onScaleEnd(float pX, float pY, final float pPinchDistanceCurrent) {
		mRootRenderer.queueEvent(mScaleEndRunnable);
		return true;
	}

	/**
	 * Ignored during a pinch or while an animation runs. The movement is divided by the zoom so
	 * the on-screen movement is the same at any scale: at zoom 2, a drag of 0.4 becomes 0.2 before
	 * ScrollRunnable multiplies it by the viewport size.
	 */
	@Override
	public boolean onScroll(float dx, float dy) {

		if (bPinchFlag) {
			return true;
		}

		//	ここからzoomしつつのscrollを行う部分
		if (getInterpolator().isCompleted() == false) {
			return true;
		}

		{
		final float scaleFactor = matrix[kScalingMatrix + 0];
		float ddx = dx / scaleFactor;
		float ddy = dy / scaleFactor;
			mRootRenderer.queueEvent(new ScrollRunnable(ddx, ddy));
		}

		return true;
	}

	/**
	 * The finger was lifted after a drag, so this queues adjustPagePosition to decide whether
	 * pages should shift.
	 */
	@Override
	public boolean onScrollUp(float x, float y) {
		Logger2.debug(new Object[] { x, y });
		{
				mRootRenderer.queueEvent(mAdjustPagePositionRunnable);
			mRootRenderer.requestRender();
		}

		return true;
	}

	/**
	 * Hit-tests a screen point against the centre page, then the top page, then the bottom page,
	 * stopping at the first page that takes it. For each page, the point is converted to
	 * normalised device coordinates, passed through the inverse of that page's matrix from the
	 * last draw(), and then turned into bitmap pixels measured from the top-left. Tap areas are
	 * checked before the dog ear, and any hit makes the page update itself.
	 */
	@Override
	public boolean onTap(float pX, float pY, ISv2Area.ITapCallback callback) {
		float wpx, wpy;
		boolean bTap = false;
		final float[] ret_pos = new float[8];
		Logger2.debug(new Object[] { pX, pY });

		// タップ座標を、各画像の中心を原点とする座標系に変換する

		Matrix.invertM(matrix, kDrawingInvert, matrix, kCenterMatrix);
		ret_pos[0] = 0;
		ret_pos[1] = 0;
		ret_pos[2] = 0;
		ret_pos[3] = 0;
		// Converts screen pixels to device coordinates with y up: the top-centre pixel gives (0,
		// 1).
		ret_pos[4] = (2.f * pX / mRootRenderer.getScreenWidth()) - 1.f;
		ret_pos[5] = 1.f - (2.f * pY / mRootRenderer.getScreenHeight());
		ret_pos[6] = 0;
		ret_pos[7] = 1;
		Matrix.multiplyMV(ret_pos, 0, matrix, kDrawingInvert, ret_pos, 4);
		wpx = ret_pos[0];
		wpy = ret_pos[1];
		// Model to bitmap pixels: bw/2 + bw*wpx/modelW. Example: a 1000-pixel bitmap on a 2-wide
		// page with wpx 0.5 gives 750. y is flipped, so points above the centre get smaller pixel
		// rows.
		float tap_pos_x = (mVboCurrent.getBitmapWidth() / 2) + mVboCurrent.getBitmapWidth() * (2 * wpx / mVboCurrent.getModelWidth()) / 2;
		float tap_pos_y = (mVboCurrent.getBitmapHeight() / 2) - mVboCurrent.getBitmapHeight() * (2 * wpy / mVboCurrent.getModelHeight()) / 2;
		boolean bUpdateTapArea = false;
		if (pageDataCenter != null) {
			// Stops at the first area whose onTap returns true; the dog ear is still tested
			// afterwards.
			for (ISv2Area area : pageDataCenter.getSv2TapAreas()) {
				if (area.contains(tap_pos_x, tap_pos_y)) {
					bTap = area.onTap(tap_pos_x, tap_pos_y, callback);
					if (bTap) {
						bUpdateTapArea = true;
						break;
					}
				}
			}
			if (checkTapDogEar(mVboCurrent.getModelWidth(), mVboCurrent.getModelHeight(), mVboCurrent.getBitmapWidth(), mVboCurrent.getBitmapHeight(), tap_pos_x, tap_pos_y)) {
				callback.tapBookmark(pageDataCenter);
				bUpdateTapArea = true;
				bTap = true;
			}
			if (bUpdateTapArea) {
				pageDataCenter.update(this);
			}
		}

		if (!bTap) {
			Matrix.invertM(matrix, kDrawingInvert, matrix, kTopMatrix);
			ret_pos[0] = 0;
			ret_pos[1] = 0;
			ret_pos[2] = 0;
			ret_pos[3] = 0;
			ret_pos[4] = (2.f * pX / mRootRenderer.getScreenWidth()) - 1.f;
			ret_pos[5] = 1.f - (2.f * pY / mRootRenderer.getScreenHeight());
			ret_pos[6] = 0;
			ret_pos[7] = 1;
			Matrix.multiplyMV(ret_pos, 0, matrix, kDrawingInvert, ret_pos, 4);
			wpx = ret_pos[0];
			wpy = ret_pos[1];
			tap_pos_x = (mVboTop.getBitmapWidth() / 2) + mVboTop.getBitmapWidth() * (2 * wpx / mVboTop.getModelWidth()) / 2;
			tap_pos_y = (mVboTop.getBitmapHeight() / 2) - mVboTop.getBitmapHeight() * (2 * wpy / mVboTop.getModelHeight()) / 2;
			bUpdateTapArea = false;
			if (pageDataTop != null) {
				// Unlike the centre page loop, this one does not break, so every area containing
				// the point gets onTap and bTap holds the last result.
				for (ISv2Area area : pageDataTop.getSv2TapAreas()) {
					if (area.contains(tap_pos_x, tap_pos_y)) {
						bTap = area.onTap(tap_pos_x, tap_pos_y, callback);
						if (bTap) {
							bUpdateTapArea = true;
						}
					}
				}
				if (checkTapDogEar(mVboTop.getModelWidth(), mVboTop.getModelHeight(), mVboTop.getBitmapWidth(), mVboTop.getBitmapHeight(), tap_pos_x, tap_pos_y)) {
					callback.tapBookmark(pageDataTop);
				bUpdateTapArea = true;
					bTap = true;
				}
				if (bUpdateTapArea) {
					pageDataTop.update(this);
				}
			}
		}

		// The bottom page is tried only when neither the centre page nor the top page took the
		// tap, using the same steps with the bottom matrix.
		if (!bTap) {
			Matrix.invertM(matrix, kDrawingInvert, matrix, kBottomMatrix);
			ret_pos[0] = 0;
			ret_pos[1] = 0;
			ret_pos[2] = 0;
			ret_pos[3] = 0;
			ret_pos[4] = (2.f * pX / mRootRenderer.getScreenWidth()) - 1.f;
			ret_pos[5] = 1.f - (2.f * pY / mRootRenderer.getScreenHeight());
			ret_pos[6] = 0;
			ret_pos[7] = 1;
			Matrix.multiplyMV(ret_pos, 0, matrix, kDrawingInvert, ret_pos, 4);
			wpx = ret_pos[0];
			wpy = ret_pos[1];
			tap_pos_x = (mVboBottom.getBitmapWidth() / 2) + mVboBottom.getBitmapWidth() * (2 * wpx / mVboBottom.getModelWidth()) / 2;
			tap_pos_y = (mVboBottom.getBitmapHeight() / 2) - mVboBottom.getBitmapHeight() * (2 * wpy / mVboBottom.getModelHeight()) / 2;
			bUpdateTapArea = false;
			if (pageDataBottom != null) {
				for (ISv2Area area : pageDataBottom.getSv2TapAreas()) {
					if (area.contains(tap_pos_x, tap_pos_y)) {
						bTap = area.onTap(tap_pos_x, tap_pos_y, callback);
						if (bTap) {
							bUpdateTapArea = true;
						}
					}
				}
				if (checkTapDogEar(mVboBottom.getModelWidth(), mVboBottom.getModelHeight(), mVboBottom.getBitmapWidth(), mVboBottom.getBitmapHeight(), tap_pos_x, tap_pos_y)) {
					callback.tapBookmark(pageDataBottom);
					bUpdateTapArea = true;
					bTap = true;
				}
				if (bUpdateTapArea) {
					pageDataBottom.update(this);
				}
			}
		}
		return bTap;
	}

	/**
	 * Deletes the page textures; the next initGLResources recreates them and, through init(),
	 * resets position and zoom.
	 */
	@Override
	public void releaseGLResources() {
		Logger2.debug(new Object[0]);
		purgeTextures();
	}

	/**
	 * Queued so the flag is set through the same event queue as the other changes; draw() applies
	 * it.
	 */
	@Override
	public void resetZoomAndScroll() {
		mRootRenderer.queueEvent(mResetZoomAndScroll);
	}

	/**
	 * Forces the next updatePageData to reload all three pages.
	 */
	@Override
	public void setUpdateDataFlag() {
		bUpdateDataFlag = true;
	}

	/**
	 * Applies a drag as an offset from current_base rather than from the last position, so each
	 * call replaces the previous one. dy is subtracted because positions are kept with y up.
	 */
	public class ScrollRunnable implements Runnable {
		private float mdx, mdy;

		public ScrollRunnable(float x, float y) {
			mdx = x;
			mdy = y;
		}

		public void run() {
			Logger2.debug(new Object[] { mdx, mdy });
			current_position_x = current_base_x + getViewportWidth() * mdx;
			current_position_y = current_base_y - getViewportHeight() * mdy;
			Logger2.debug(current_position_x, current_position_y);
			mRootRenderer.requestRender();
		}
	}

	/**
	 * Sets the position outright; used for each interpolated animation step.
	 */
	public class ScrollAbsRunnable implements Runnable {
		private float mX, mY;

		public ScrollAbsRunnable(float x, float y) {
			mX = x;
			mY = y;
		}

		public void run() {
			Logger2.debug(new Object[] { mX, mY });
			current_position_x = mX;
			current_position_y = mY;
			Logger2.debug(current_position_x, current_position_y);
			mRootRenderer.requestRender();
		}
	}

	/**
	 * Glides over 300 ticks to a point 0.2 times the fling velocity away, with y inverted and the
	 * target y clamped to twice the viewport height either side of 0. Example: vy 5 puts the
	 * target 1 unit below the current y.
	 */
	public class ZoomScrollerRunnable implements Runnable {
		private float mVelocityX, mVelocityY;

		public ZoomScrollerRunnable(float velocityX, float velocityY) {
			mVelocityX = velocityX;
			mVelocityY = velocityY;
		}

		public void run() {
			float[] start = { current_position_x, current_position_y };
			float[] end = { current_position_x, current_position_y };
			end[0] += (mVelocityX * 0.2f);
			end[1] -= (mVelocityY * 0.2f);
			if (end[1] > getViewportHeight()*2.f) {
				end[1] = getViewportHeight()*2.f;
			}
			else if (end[1] < -getViewportHeight()*2.f) {
				end[1] = -getViewportHeight()*2.f;
			}
			startTick = mRootRenderer.getFrameTick();
			getInterpolator().setInitialPosition(start, end, 300);
			mRootRenderer.requestRender();
		}
	}

	/**
	 * Applies one pinch step about the focus point. It clamps the total zoom to maxScale and snaps
	 * back to identity whenever the result would be 1 or less.
	 */
	public class ScaleRunnable implements Runnable {
		private float s;
		private float pX, pY;
		public ScaleRunnable(float s0, float pX0, float pY0) {
			s = s0;
			pX = pX0;
			pY = pY0;
		}
		public void run() {
			float focus_x = cvtFocusX(pX);
			float focus_y = cvtFocusY(pY);
			{
				// Converts the focus into model coordinates through the inverse of drawing ×
				// scaling; kDrawingWork is overwritten here, but draw() rebuilds it each frame.
				float focus[] = { focus_x, focus_y, 0.f, 1.f, 0.f, 0.f, 0.f, 1.f };
				Matrix.multiplyMM(matrix, kDrawingWork, matrix, kDrawingMatrix, matrix, kScalingMatrix);
				Matrix.invertM(matrix, kDrawingInvert, matrix, kDrawingWork);
				Matrix.multiplyMV(focus, 4, matrix, kDrawingInvert, focus, 0);
				focus_x = focus[4];
				focus_y = focus[5];
			}
			// Within this class, kDrawingMatrix is only ever set to identity, so this product is
			// the current zoom.
			final float org_scale_factor = matrix[kDrawingMatrix + 0] * matrix[kScalingMatrix + 0];	//	s[scaling]*p[position(move)]
			final float new_scale_factor = org_scale_factor * s;
			float scale_factor = s;
			if (new_scale_factor > 1.f) {
				// Example: a zoom of 3 with s 1.5 would give 4.5, so the step becomes 4/3 and the
				// zoom lands on exactly 4.
				if (new_scale_factor > maxScale) {
					// max-scale factor
					scale_factor = maxScale / (matrix[kDrawingMatrix + 0] * matrix[kScalingMatrix + 0]);
				}

				// The focus is clamped to ±(1 - 1/new zoom), using the requested zoom: at 2 it
				// stays within -0.5..0.5, and at 4 within -0.75..0.75.
				float  reverseScaleFactor = 1.f/new_scale_factor;
				float  boundary_x = (1.f - reverseScaleFactor )    ;
				float  boundary_y =  (reverseScaleFactor - 1.f)    ;
				if (focus_x > boundary_x)
				{
					focus_x = boundary_x;
				} else
				if (focus_x < boundary_y)
				{
					focus_x = boundary_y;
				}
				if (focus_y > boundary_x)
				{
					focus_y = boundary_x;
				} else
				if (focus_y < boundary_y)
				{
					focus_y = boundary_y;
				}
				// New scaling = old scaling × T(focus) × S(step) × T(-focus), which scales about
				// the focus point. The translation is built in kScalingWork, and scaleM writes the
				// scaled result back into kScalingMatrix.
				System.arraycopy(matrix, kScalingMatrix, matrix, kScalingWork, 16);
				Matrix.translateM(matrix, kScalingWork, focus_x, focus_y, 0.0f);
				Matrix.scaleM(matrix, kScalingMatrix, matrix, kScalingWork, scale_factor, scale_factor, 1.0f);
				Matrix.translateM(matrix, kScalingMatrix, -focus_x, -focus_y, 0.0f);
			}
			else {
				// A pinch that would end at or below zoom 1 resets scaling entirely, so the zoom
				// never goes below 1.
				Matrix.setIdentityM(matrix, kScalingMatrix);
			}

			// Re-clamps the position for the new zoom.
			checkBoundary();

			mRootRenderer.requestRender();
		}
	}
}
