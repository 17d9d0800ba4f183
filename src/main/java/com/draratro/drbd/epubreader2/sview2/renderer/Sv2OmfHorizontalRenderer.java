/*
 * Renders up to three pages of a paged book side by side with OpenGL ES 2.0 and maps touch
 * gestures onto panning, zooming, animated scrolling and page turns. Gesture callbacks do not
 * change state directly; they wrap the change in a runnable handed to the root renderer's event
 * queue, and each draw() call reads the pan offset, the zoom matrix and the neighbouring page
 * data. Horizontal position is kept in model units, where a page is 2.0 high, and
 * adjustPagePosition asks the root renderer to shift pages once the current page leaves its slot.
 * The shift callbacks then rebase the offset onto the new current page so the image does not jump.
 * initGLResources must run before the first draw, because page uploads use the textures it
 * creates.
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

import logging.Logger2;

import app.gl.GlTexture;
import app.gl.TextureSource;

public class Sv2OmfHorizontalRenderer implements ISv2OmfHorizontalRenderer {
	/**
	 * The matrix array holds nine 4x4 column-major slots of 16 floats each; each constant below is
	 * the start offset of one slot: drawing, scaling, their product, a scaling scratch slot, an
	 * inverse, the three per-page matrices and a boundary scratch slot.
	 */
	private static final int kMatrixCounts = 9;
	private static final int kDrawingMatrix = 0 * 16;
	private static final int kScalingMatrix = 2 * 16;
	private static final int kDrawingInvert = 4 * 16;
	private static final int kDrawingWork = 1 * 16;
	private static final int kScalingWork = 3 * 16;
	private static final int kBoundaryWork = 8 * 16;
	private static final int kLeftMatrix = 5 * 16;
	private static final int kCenterMatrix = 6 * 16;
	private static final int kRightMatrix = 7 * 16;
	/**
	 * Extra distance added to the page-turn thresholds in adjustPagePosition; at 0.0 a turn starts
	 * exactly when the page centre passes half the page width plus the gap.
	 */
	private static final float kMargin = 0.0f;
	
	private Context mContext;
	private IRootRenderer mRootRenderer;
	
	private ISv2PageData pageDataLeft, pageDataCenter, pageDataRight;
	private IPageVBO mVboLeft, mVboCurrent, mVboRight;
	private IAreaVBO mVboArea;
	
	/**
	 * The base values are the anchor of the current drag: ScrollRunnable adds the gesture's total
	 * offset to them, and onDown and the shift callbacks reset them to the live position.
	 */
	private float current_base_x;
	private float current_base_y;
	private float current_position_x;
	private float current_position_y;
	
	/**
	 * Set by onScaleBegin and cleared by onDown, so scroll and fling events that arrive during a
	 * pinch are ignored.
	 */
	private boolean bPinchFlag = false;
	private boolean bForceResetInterpolator;
	
	/**
	 * Backing store for all nine matrix slots; scratch slots are overwritten on every draw, scale
	 * and boundary check.
	 */
	private float matrix[] = new float[16 * 9];
	
	/**
	 * Drives animated scrolls; while it reports not completed, draw() keeps feeding it positions
	 * and onScroll and onFling are ignored.
	 */
	private IPositionInterpolator mPositionInterpolator;

	public static Sv2OmfHorizontalRenderer newInstance(Context context, IRootRenderer rootRenderer) {
		Sv2OmfHorizontalRenderer sv2Renderer = new Sv2OmfHorizontalRenderer(context, rootRenderer);
		return sv2Renderer;
	}
	
	private Sv2OmfHorizontalRenderer(Context context, IRootRenderer rootRenderer) {
		mContext = context;
		this.mRootRenderer = rootRenderer;
		
		mPositionInterpolator = AccDecPositionInterpolator.newInstance(context);
		
		mVboLeft = new PageVBO();
		mVboCurrent = new PageVBO();
		mVboRight = new PageVBO();

		mVboArea = new AreaVBO();
		
		// Also run again by initGLResources, so recreating GL resources resets the pan offset and
		// all matrices.
		init();
	}
	
	private IPositionInterpolator getInterpolator() {
		return mPositionInterpolator;
	}
	
	private void init() {
		bForceResetInterpolator = true;
		
		current_base_x = 0.0f;
		current_position_x = 0.0f;
		current_base_y = 0.0f;
		current_position_y = 0.0f;

		// Sets every one of the nine slots to identity, so scaling and drawing start without zoom.
		for(int i = 0; i < kMatrixCounts; ++i) {
			Matrix.setIdentityM(matrix, i * 16);
		}
	}

	private Runnable mSetBaseRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Fixes the drag anchor at the current position, so the next ScrollRunnable offsets
			// are measured from where the finger went down.
			Logger2.log(new Object[0]);
			current_base_x = current_position_x;
			current_base_y = current_position_y;
			mRootRenderer.requestRender();
		}
	};
	
	/**
	 * Applies a drag as an absolute offset from the anchor, so the deltas must be totals since
	 * onDown rather than per-event steps.
	 */
	public class ScrollRunnable implements Runnable {
		private float mdx;
		private float mdy;
		
		public ScrollRunnable(float dx, float dy) {
			mdx = dx;
			mdy = dy;
		}
		
		@Override
		public void run() {
			Logger2.log(new Object[]{mdx, mdy});
			// The horizontal delta is scaled by the viewport width; for example, if
			// getViewportWidth() returns 2.0, dx = 0.1 moves 0.2 model units.
			current_position_x = current_base_x + mRootRenderer.getViewportWidth() * mdx;
			// Subtracted because screen y grows downward while model y grows upward.
			current_position_y = current_base_y - mRootRenderer.getViewportHeight() * mdy;
			Logger2.log(current_position_x, current_position_y);

			mRootRenderer.requestRender();
		}
	}
	
	/**
	 * Zooms by factor s around a focus point given as a viewport fraction, clamping the total zoom
	 * to maxScale and snapping back to no zoom at or below 1.
	 */
	public class ScaleRunnable implements Runnable {
		private float s;
		private float pX, pY;
		
		public ScaleRunnable(float s, float pX, float pY) {
			this.s = s;
			this.pX = pX;
			this.pY = pY;
		}

		@Override
		public void run() {
			// Slots 0–3 hold the focus in viewport space; slots 4–7 receive it unprojected into
			// model space.
			float pivot[] = new float[8];
			pivot[0] = cvtFocusX(pX);
			pivot[1] = cvtFocusY(pY);
			pivot[2] = 0.0f;
			pivot[3] = 1.0f;
			pivot[4] = 0.0f;
			pivot[5] = 0.0f;
			pivot[6] = 0.0f;
			pivot[7] = 1.0f;
			// intermidiate matrix
			Matrix.multiplyMM(matrix, kDrawingWork, matrix, kDrawingMatrix, matrix, kScalingMatrix);
			Matrix.invertM(matrix, kDrawingInvert, matrix, kDrawingWork);
			Matrix.multiplyMV(pivot, 4, matrix, kDrawingInvert, pivot, 0);

			float diffX = pivot[4];
			float diffY = pivot[5];
			
			// Predicted total x zoom: element 0 of the drawing slot times element 0 of the scaling
			// slot times s.
			float new_factor = matrix[0] * matrix[kScalingMatrix] * s;
			Logger2.log(new Object[]{new_factor});
			if(new_factor > 1.0f) {
				// Reduces s so the product lands exactly on maxScale; for example, with a current
				// zoom of 1.5 and s = 4, the prediction 6 becomes 4 and s becomes 4 / 1.5 ≈ 2.667.
				if(new_factor > maxScale) {
					float max_s = maxScale / (matrix[0] * matrix[kScalingMatrix]);
					new_factor = maxScale;
					s = max_s;
				}

				// limit
				float diff_limit = 1.0f - (1.0f / new_factor);
				float limited_diff_x = diffX > diff_limit ? diff_limit : diffX;
				limited_diff_x = limited_diff_x < -diff_limit ? -diff_limit : limited_diff_x;
				float limited_diff_y = diffY > diff_limit ? diff_limit : diffY;
				limited_diff_y = limited_diff_y < -diff_limit ? -diff_limit : limited_diff_y;

				// Builds scaling = old scaling × T(pivot) × S(s) × T(−pivot) in place, using the
				// scratch slot because scaleM needs separate source and destination slots.
				System.arraycopy(matrix, kScalingMatrix, matrix, kScalingWork, 16);
				Matrix.translateM(matrix, kScalingWork, limited_diff_x, limited_diff_y, 0.0f);
				Matrix.scaleM(matrix, kScalingMatrix, 
						matrix, kScalingWork, 
						s, s, 1.0f
						);
				Matrix.translateM(matrix, kScalingMatrix, -limited_diff_x, -limited_diff_y, 0.0f);
			} else { // new_factor <= 1.0f
				// Any result at or below 1 discards the zoom entirely, including any pivot
				// translation, rather than allowing shrinking.
				Matrix.setIdentityM(matrix, kScalingMatrix);
			}
			
			// Zooming out can leave the page outside its allowed area, so the boundary check pulls
			// the position back before rendering.
			checkBoundary();
			
			mRootRenderer.requestRender();
		}
	}

	/**
	 * Toggles between no zoom and 2x zoom around the tapped point; the pivot arrives already
	 * converted by onDoubleTap.
	 */
	public class DoubleTapRunnable implements Runnable {

		private float mPivotX;
		private float mPivotY;

		public DoubleTapRunnable(float mPivotX, float mPivotY) {
			this.mPivotX = mPivotX;
			this.mPivotY = mPivotY;
		}

		@Override
		public void run() {
			Logger2.log(new Object[]{mPivotX, mPivotY});

			// Exact comparison: any zoom other than exactly 1.0, including a pinch result, resets
			// to identity instead of doubling.
			if (matrix[kScalingMatrix] == 1.0f) {
				Matrix.setIdentityM(matrix, kScalingMatrix);
				Matrix.translateM(matrix, kScalingMatrix, mPivotX, mPivotY, 0.0f);
				Matrix.scaleM(matrix, kScalingMatrix,
						2.0f, 2.0f, 1.0f
				);
				Matrix.translateM(matrix, kScalingMatrix, -mPivotX, -mPivotY, 0.f);
			} else {
				Matrix.setIdentityM(matrix, kScalingMatrix);
			}

			mRootRenderer.requestRender();
		}
	}

	/**
	 * Starts a 300 ms inertial pan while zoomed, heading 0.2 model units per unit of fling
	 * velocity; for example, vx = 5 moves the target 1.0 to the right.
	 */
	public class ZoomScrollerRunnable implements Runnable {
		private float mVelocityX;
		private float mVelocityY;

		public ZoomScrollerRunnable(float velocityX, float velocityY) {
			mVelocityX = velocityX;
			mVelocityY = velocityY;
		}

		@Override
		public void run() {
			float startPos[] = new float[2];
			startPos[0] = current_position_x;
			startPos[1] = current_position_y;

			float endPos[] = new float[2];
			endPos[0] = startPos[0];
			endPos[1] = startPos[1];

			final float weight = 0.2f;

			endPos[0] += mVelocityX * weight;
			endPos[1] -= mVelocityY * weight;

			// Only the x target is clamped, to ±2 viewport widths; the y target is left to
			// checkBoundary during later frames.
			if (endPos[0] > 2.0f * mRootRenderer.getViewportWidth()) {
				endPos[0] = 2.0f * mRootRenderer.getViewportWidth();
			} else if (endPos[0] < -2.0f * mRootRenderer.getViewportWidth()) {
				endPos[0] = -2.0f * mRootRenderer.getViewportWidth();
			}

			// draw() measures animation time as frame tick minus startTick, so startTick has to be
			// reset together with the interpolator.
			startTick = mRootRenderer.getFrameTick();
			getInterpolator().setInitialPosition(startPos, endPos, 300);

			mRootRenderer.requestRender();
		}
	}

	/**
	 * Sets the pan offset directly; draw() queues one of these for each interpolated animation
	 * frame.
	 */
	public class ScrollAbsRunnable implements Runnable {

		private float mX;
		private float mY;

		public ScrollAbsRunnable(float px, float py) {
			mX = px;
			mY = py;
		}

		@Override
		public void run() {
			Logger2.log(new Object[]{mX, mY});
			current_position_x = mX;
			current_position_y = mY;
			Logger2.log(current_position_x, current_position_y);

			mRootRenderer.requestRender();
		}
	}

	private Runnable mAdjustPagePositionRunnable = new Runnable() {
		@Override
		public void run() {
			adjustPagePosition();
		}
	};
	
	/**
	 * Decides how far the page may be panned for the current viewport; checkBoundary applies its
	 * result.
	 */
	private IViewportBoundary viewportBoundary = new ViewportBoundaryOmfHorizontal();
	
	/**
	 * Concurrent deque because gesture handlers append to it while queued events poll it; a queued
	 * scroll waits here until any running animation finishes.
	 */
	private ConcurrentLinkedDeque<Runnable> scrollRequestQueue = new ConcurrentLinkedDeque<Runnable>();
	private Runnable mScrollRequest = new Runnable() {
		
		@Override
		public void run() {
			if(!scrollRequestQueue.isEmpty()) {
				// Starts at most one queued scroll per event and only after the current animation
				// has finished; otherwise the request stays queued and checkScrollRequestQueue
				// requeues this runnable after the next draw.
				if(getInterpolator().isCompleted()) {
					Runnable next = scrollRequestQueue.poll();
					if(next != null) next.run();
				}
			}
		}
	};
	
	/**
	 * Queued by scrollRight(); scrollTo(1) targets the left neighbour, as the scrollTo comment
	 * describes.
	 */
	private final Runnable mScrollRight = new Runnable() {
		
		@Override
		public void run() {
			scrollTo(1);
		}
	};
	
	private final Runnable mScrollLeft = new Runnable() {

		@Override
		public void run() {
			scrollTo(0);
		}
	};
	
	private Runnable mScaleEndRunnable = new Runnable() {

		@Override
		public void run() {
			mRootRenderer.requestRender();
		}
	};
	
	/**
	 * The gap is divided by the zoom so it stays 0.04 on screen: at zoom 2 it is 0.02 model units,
	 * which scale back to 0.04.
	 */
	private float gap() {
		return 0.04f / matrix[kScalingMatrix];
	}
	
	private float leftGap() {
		if(null == pageDataCenter || null == pageDataLeft) return 0.0f;
		
		// A spread-2 current page next to a spread-1 left page is drawn with no gap, so that pair
		// of pages touches.
		if(pageDataCenter.getSpread() == 2 &&
		   pageDataLeft.getSpread() == 1 ) {
			return 0.0f;
		}
		return gap();
	}

	private float rightGap() {
		if (null == pageDataCenter || null == pageDataRight) return 0.0f;

		// The mirror of leftGap: spread 1 next to a spread-2 right page touches without a gap.
		if (pageDataCenter.getSpread() == 1 &&
				pageDataRight.getSpread() == 2) {
			return 0.0f;
		}
		return gap();
	}
	
	/**
	 * Turns the page once the current page centre has moved more than half its width plus the gap
	 * off-centre; for example, with a model width of 1.4 and a gap of 0.04, a position below −0.74
	 * triggers a shift.
	 */
	private void adjustPagePosition() {
		Logger2.log(new Object[]{current_position_x, current_position_y});
		if(current_position_x <
		    -(mVboCurrent.getModelWidth() / 2.0f + rightGap() + kMargin)
				) {
			// Content direction decides which shift code means moving toward the right neighbour:
			// 1 for direction 0 and 2 for direction 1; any other direction value turns no page.
			switch(mRootRenderer.getContentDirection()) {
			case 0:		// left to right
				Logger2.log();
				mRootRenderer.shift(1, goRightCallback);
				break;
			case 1:		// right to left
				Logger2.log();
				mRootRenderer.shift(2, goRightCallback);
				break;
			}
		} else 
			if(current_position_x >
				(mVboCurrent.getModelWidth() / 2.0f + leftGap() + kMargin)
	    ) {
			switch(mRootRenderer.getContentDirection()) {
			case 0:		// left to right
				Logger2.log();
				mRootRenderer.shift(2, goLeftCallback);
				break;
			case 1:
				Logger2.log();
				mRootRenderer.shift(1, goLeftCallback);
				break;
			}
		}
		mRootRenderer.requestRender();
	}
	
	/**
	 * Puts the current page's left edge on the viewport's left edge (−1) and its top edge on the
	 * top (1), then drops any zoom.
	 */
	private void showCurrentPageTop() {
		Logger2.log(new Object[0]);
		current_position_x = -1.0f + (mVboCurrent.getModelWidth() / 2.0f)/1;
		current_position_y = 1.0f - (mVboCurrent.getModelHeight() / 2.0f);

		Matrix.setIdentityM(matrix, kScalingMatrix);
		Matrix.setIdentityM(matrix, kDrawingMatrix);
	}
	
	/**
	 * Only raises a flag; draw() performs the reset once the current page has a non-zero model
	 * width.
	 */
	private Runnable mResetZoomAndScroll = new Runnable() {
		
		@Override
		public void run() {
			bResetZoomAndScroll = true;
		}
	};
	private boolean bResetZoomAndScroll = false;
	
	@Override
	public void resetZoomAndScroll() {
		mRootRenderer.queueEvent(mResetZoomAndScroll);
	}

	/**
	 * scroll up
	 */
	@Override
	public boolean onScrollUp(float x, float y) {
		Logger2.log(new Object[]{x, y});
		
		mRootRenderer.queueEvent(mAdjustPagePositionRunnable);
		mRootRenderer.requestRender();
		return true;
	}

	/**
	 * Tick when the current interpolation started, written by scrollTo and ZoomScrollerRunnable
	 * and read by draw().
	 */
	private long startTick = 0;
	
	/**
	 * Queued rather than run directly so consecutive requests play one after another instead of
	 * restarting the animation.
	 */
	private void scrollLeft() {
		scrollRequestQueue.addLast(mScrollLeft);
		mRootRenderer.requestRender();
	}
	
	private void scrollRight() {
		scrollRequestQueue.addLast(mScrollRight);
		mRootRenderer.requestRender();
	}

	/**
	 * direction 0 moves toward the right neighbour, 1 toward the left one.
	 * While the neighbour is at least as wide as the viewport the current pages
	 * are scrolled; otherwise the scroll lands on the neighbouring page.
	 */
	private void scrollTo(int direction) {
		// Both the local current page and the root renderer's current page must exist; otherwise
		// the request is dropped without an animation.
		if(null == pageDataCenter) return;
		if(null == mRootRenderer.getCurrentPageData()) return;
		
		float boundary[] = new float[4];
		boundary[0] = 0.0f;
		boundary[1] = 0.0f;
		boundary[2] = 0.0f;
		boundary[3] = 0.0f;
		// The viewport's model-space extent comes from the scaling×drawing product; boundary[0]
		// and boundary[2] are used as its left and right edges, and the request is dropped if that
		// calculation fails.
		Matrix.multiplyMM(matrix, kBoundaryWork, matrix, kScalingMatrix, matrix, kDrawingMatrix);
		boolean bRes = MatrixHelper.calcViewportBoundary(boundary, 0, matrix, kBoundaryWork);
		if(!bRes) return;

		float boundary_l = boundary[0], boundary_r = boundary[2];
		float half_width = mVboCurrent.getModelWidth() / 2.0f;
		float current_boundary_l = current_position_x - half_width;
		float current_boundary_r = current_position_x + half_width;
		float victim_x;

		// Taken only when the right neighbour plus its gap is at least as wide as the visible
		// area, so the scroll can stop partway across wide pages.
		if(direction == 0 && (mVboRight.getModelWidth() + rightGap()) >= boundary_r - boundary_l) {
			// low bits: left edge of the page, high bits: right edge of the page
			int locationFlag;
			// Low bits place the page's left edge: 1 left of the view, 2 inside it, 3 right of the
			// view's right edge; high bits do the same for the right edge with 4, 8 and 12.
			if(boundary_r < current_boundary_l) {
				locationFlag = 3;
			} else if(boundary_l < current_boundary_l) {
				locationFlag = 2;
			} else {
				locationFlag = 1;
			}
			if(boundary_r < current_boundary_r) {
				locationFlag |= 12;
			} else if(boundary_l < current_boundary_r) {
				locationFlag |= 8;
			} else {
				locationFlag |= 4;
			}

			// For example, with view −1..1, half width 1.5 and position 0.2, the page spans
			// −1.3..1.7, which gives flag 1|12 = 13 and a target of 1 − 1.5 = −0.5, putting the
			// page's right edge on the view's right edge.
			switch(locationFlag) {
			// Left edge off the left, right edge visible: the page's right edge moves one right
			// gap left of the view, so the right neighbour starts at the view's left edge.
			case 9:
				victim_x = boundary_l - rightGap() - half_width;
				break;
			// Page wholly visible: its right edge moves onto the view's left edge.
			case 10:
				victim_x = boundary_l - half_width;
				break;
			case 13:
				victim_x = boundary_r - half_width;
				break;
			case 14: {
				// take the nearer of both edge alignments
				float to_left = boundary_l + half_width;
				float to_right = boundary_r - half_width;
				float dl = to_left - current_position_x;
				float dr = to_right - current_position_x;
				victim_x = dl * dl < dr * dr ? to_left : to_right;
				break;
			}
			// Page wholly right of the view: its left edge is placed one right gap beyond the
			// view's right edge.
			case 15:
				victim_x = boundary_r + rightGap() + half_width;
				break;
			// Combinations not listed keep the position, so the animation runs with zero distance.
			default:
				victim_x = current_position_x;
				break;
			}
		} else if(direction == 1 && (mVboLeft.getModelWidth() + leftGap()) >= boundary_r - boundary_l) {
			// low bits: left edge of the page, high bits: right edge of the page
			int locationFlag;
			// Here the flags compare the page edges with the view, using ≤ on the right edge; a
			// right edge exactly on the view's left edge counts as left of the view.
			if(current_boundary_l < boundary_l) {
				locationFlag = 1;
			} else if(current_boundary_l < boundary_r) {
				locationFlag = 2;
			} else {
				locationFlag = 3;
			}
			if(current_boundary_r <= boundary_l) {
				locationFlag |= 4;
			} else if(current_boundary_r < boundary_r) {
				locationFlag |= 8;
			} else {
				locationFlag |= 12;
			}

			switch(locationFlag) {
			case 5:
				// This subtracts half the page's width, so the page's right edge lands one gap
				// left of the view.
				victim_x = boundary_l - leftGap() - half_width;
				break;
			case 9: {
				// take the nearer of both edge alignments
				float to_left = boundary_l + half_width;
				float to_right = boundary_r - half_width;
				float dl = to_left - current_position_x;
				float dr = to_right - current_position_x;
				victim_x = dl * dl < dr * dr ? to_left : to_right;
				break;
			}
			// Page wholly visible: its right edge moves onto the view's right edge.
			case 10:
				victim_x = boundary_r - half_width;
				break;
			// Page wider than the view on both sides: its left edge moves onto the view's left
			// edge.
			case 13:
				victim_x = boundary_l + half_width;
				break;
			// Left edge visible, right edge beyond the view: the page's left edge goes one left
			// gap right of the view's right edge.
			case 14:
				victim_x = boundary_r + leftGap() + half_width;
				break;
			default:
				victim_x = current_position_x;
				break;
			}
		} else {
			// Fallback for narrow neighbours or other direction values: the target depends on
			// whether one or two pages exist on the requested side.
			ISv2PageData c = mRootRenderer.getCurrentPageData();
			if(null == c) return;
			ISv2PageData l, ll = null, r, rr = null;
			
			// In right-to-left content the previous pages lie to the right, so the neighbour
			// lookups are mirrored.
			if(mRootRenderer.getContentDirection() == 0) {
				// left to right
				l = c.prevPageData();
				if(l != null) ll = l.prevPageData();
				r = c.nextPageData();
				if(r != null) rr = r.nextPageData();
			} else {
				// right to left
				r = c.prevPageData();
				if(r != null) rr = r.prevPageData();
				l = c.nextPageData();
				if(l != null) ll = l.nextPageData();
			}
			// With no neighbour on either side there is nothing to move toward, so no animation
			// starts.
			if(l == null && r == null) return;
			
			// Any direction other than 0 is handled as a move toward the left side.
			if(direction == 0) {
				if(r == null) {
					victim_x = -(boundary_r - half_width);
				} else if(rr == null) {
					// A right neighbour with nothing beyond it is the last page on that side, so
					// the target is based on its width and on half the viewport width.
					float k = rightGap() + half_width;
					victim_x = -(mVboRight.getModelWidth() - getViewportWidth() / 2.0f + k);
				} else {
					// Right neighbours narrower than 2.0 model units get their own centring
					// formula; wider ones are placed using the viewport edge at −1.
					if(mVboRight.getModelWidth() < 2.0f) {
						victim_x = -half_width - mVboRight.getModelWidth() / 2.0f - leftGap();
					} else {
						victim_x = -1.0f - mVboRight.getModelWidth() / 2.0f - leftGap();
					}
				}
			} else {
				// The left-side targets mirror the right-side ones with the signs reversed.
				if(l == null) {
					victim_x = boundary_l + half_width;
				} else if(ll == null) {
					float k = leftGap() + half_width;
					victim_x = mVboLeft.getModelWidth() - getViewportWidth() / 2.0f + k;
				} else {
					if(mVboLeft.getModelWidth() < 2.0f) {
						victim_x = mVboLeft.getModelWidth() / 2.0f + half_width + rightGap();
					} else {
						victim_x = mVboLeft.getModelWidth() / 2.0f + 1.0f + rightGap();
					}
				}
			}
		}

		float position_x = current_position_x;
		float position_y = current_position_y;

		float start_position[] = new float[2];
		float target_position[] = new float[2];

		start_position[0] = position_x;
		start_position[1] = position_y;
		target_position[0] = victim_x;
		target_position[1] = position_y;

		// The duration grows with the square of the distance and has a 300 ms minimum; dx = 2
		// gives 40, raised to 300, and only distances above about 5.48 exceed the minimum.
		float dx = victim_x - position_x;
		long msec = Math.round(dx * dx * 10.0f);
		if (msec < 300) msec = 300l;

		Logger2.log(new Object[]{victim_x, msec});
		// The vertical target equals the start, so these animations only move horizontally.
		startTick = mRootRenderer.getCurrentTick();
		getInterpolator().setInitialPosition(start_position, target_position, msec);

		mRootRenderer.requestRender();
	}

	
	/**
	 * Upper limit for the total x zoom enforced by ScaleRunnable.
	 */
	private static final float maxScale = 4.0f;
	private RectF leftRect = new RectF();
	private RectF centerRect = new RectF();
	private RectF rightRect = new RectF();
	
	/**
	 * Three texture names for left, centre and right, filled by glGenTextures in initGLResources.
	 */
	private int[] textures = { -1, -1, -1};
	private TextureSource textureLeft;
	private TextureSource textureCenter;
	private TextureSource textureRight;
	/**
	 * Prevents a second glGenTextures call; purgeTextures clears it so the next initGLResources
	 * creates the textures again.
	 */
	private boolean bSetupTextures = false;
	
	private static final float kZoomScrollThreshold = 1.0f;
	
	/**
	 * Maps a y fraction to viewport space with y flipped; for example, if getViewportHeight()
	 * returns 2.0, y = 0.25 maps to 0.5.
	 */
	private float cvtFocusY(float y) {
		return 1.0f - mRootRenderer.getViewportHeight() * y;
	}
	
	/**
	 * Convert x coordinates to viewport coordinates.
	 * -1 ~ 0 ~ 1 horizontal.
	 */
	private float cvtFocusX(float x) {
		return mRootRenderer.getViewportWidth() * x - 1.0f;
	}
	
	/**
	 *  Calculate Page on 3D Space position
	 *  PageHeight => 2.0f
	 */
	private void calcPageRect(RectF pageRect, Bitmap page) {
		// Fits the page to the screen height: the rect is always 2.0 high and its width follows
		// the bitmap aspect relative to the screen; a 600×800 bitmap on a 1080×1920 screen gives a
		// fit factor of 2.4 and a width of 600·2.4/1080·2 ≈ 2.667, so the rect spans ±1.333 by ±1.
		float content_width = page.getWidth();
		float content_height = page.getHeight();
		float hFitFactor = mRootRenderer.getScreenHeight() / content_height ;
		float hVpFactor = content_width * hFitFactor / mRootRenderer.getScreenWidth() * 2.0f;

		// page aspect to screen aspect
		float vFitFactor = content_height * hFitFactor / mRootRenderer.getScreenHeight() * 2.0f;

		float hHalf = hVpFactor / 2.0f;		// X - Width
		float vHalf = vFitFactor / 2.0f;		// Y - Height
		
		pageRect.left = -hHalf;
		pageRect.right = hHalf;
		pageRect.top = vHalf;
		pageRect.bottom = -vHalf;
	}

	private boolean bUpdateDataFlag = false;
	
	@Override
	public void setUpdateDataFlag() {
		bUpdateDataFlag = true;
	}
	
	/**
	 * Update bitmap on OpenGL Texture.
	 */
	private void updatePageData() {
		// Re-read every frame, because the root renderer's current page changes after a shift.
		pageDataCenter = mRootRenderer.getCurrentPageData();
		pageDataLeft = pageDataRight = null;
		if(null == pageDataCenter) return;

		// Records whether the current page was valid before update() is called in this frame.
		boolean bValid = false;
		if(pageDataCenter.isValid()) {
			if(pageDataCenter.updateFrame(mRootRenderer.getFrameTick())) mRootRenderer.requestRender();
			bValid = true;
		}
		
		// In content direction 1 the next page is drawn on the left and the previous page on the
		// right.
		if(mRootRenderer.getContentDirection() == 1) {	// from right to left
			pageDataLeft = pageDataCenter.nextPageData();
			pageDataRight = pageDataCenter.prevPageData();
		} else {			// from left to right
			pageDataLeft = pageDataCenter.prevPageData();
			pageDataRight = pageDataCenter.nextPageData();
		}
		
		// Textures and VBO geometry change only when the page data reports an update, which avoids
		// re-uploading an unchanged bitmap on every frame.
		if(bUpdateDataFlag || !pageDataCenter.isValid() || bValid) {
			if(pageDataCenter.update(this)) mRootRenderer.currentPageUpdated();
			Bitmap page = pageDataCenter.getBitmap();
			if(null != page) {
				calcPageRect(centerRect, page);
				if(pageDataCenter.isUpdated()) {
					textureCenter.setBitmap(page, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
					mVboCurrent.setPageRect(centerRect, page.getWidth(), page.getHeight());
				}
			}
		}
		
		// Neighbours are refreshed only when a full update is requested or they are invalid,
		// unlike the current page.
		if(null != pageDataLeft) {
			if(bUpdateDataFlag || !pageDataLeft.isValid()) {
				pageDataLeft.update(this);
				Bitmap page = pageDataLeft.getBitmap();
				if(null != page) {
					calcPageRect(leftRect, page);
					if(pageDataLeft.isUpdated()) {
						textureLeft.setBitmap(page, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
						mVboLeft.setPageRect(leftRect, page.getWidth(), page.getHeight());
					}
				}
			}
		}
		
		if(null != pageDataRight) {
			if(bUpdateDataFlag || !pageDataRight.isValid()) {
				pageDataRight.update(this);
				Bitmap page = pageDataRight.getBitmap();
				if(null != page) {
					calcPageRect(rightRect, page);
					if(pageDataRight.isUpdated()) {
						textureRight.setBitmap(page, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
						mVboRight.setPageRect(rightRect, page.getWidth(), page.getHeight());
					}
				}
			}
		}
		
		// Cleared only after all three pages have been checked, so one request refreshes every
		// slot once.
		bUpdateDataFlag = false;
	}

	@Override
	public void initGLResources() {
		if(!bSetupTextures) {
			init();
			// initialize texture
			GLES20.glGenTextures(textures.length, textures, 0);
			textureLeft = GlTexture.wrap(textures[0]);
			textureCenter = GlTexture.wrap(textures[1]);
			textureRight = GlTexture.wrap(textures[2]);
			
			bSetupTextures = true;
		}
	}

	/**
	 *  check Surface boundary
	 */
	private void checkBoundary() {
		// Position is copied first because the callback may overwrite the fields while the check
		// is still running.
		final float x = current_position_x;
		final float y = current_position_y;

		float results[] = new float[4];
		results[0] = results[1] = results[2] = results[3] = 0;

		Matrix.multiplyMM(matrix, kBoundaryWork, matrix, kScalingMatrix, matrix, kDrawingMatrix);

		// When the boundary cannot be calculated, the position is left unchanged.
		boolean bRes = MatrixHelper.calcViewportBoundary(results, 0, matrix, kBoundaryWork);
		if(bRes) {
			// The boundary check reports a corrected position through the callback, and that
			// position replaces the current one.
			viewportBoundary.boundaryCheck( mRootRenderer,
					results, 0,
					mVboCurrent.getModelWidth(), mVboCurrent.getModelHeight(),
					x, y,
					new IViewportBoundary.IBoundaryCheckCallback() {
						
						@Override
						public void onResult(float moved_x, float moved_y) {
							current_position_x = moved_x;
							current_position_y = moved_y;
						}
					});
		}
	}
	
	@Override
	public int getContentDirection() {
		return mRootRenderer.getContentDirection();
	}
	
	@Override
	public int getPageTransitionDirection() {
		return 0;
	}
	
	@Override
	public float getScaleFactor() {
		// Element 0 of the scaling slot, i.e. its x scale; 1.0 means no zoom.
		return matrix[kScalingMatrix];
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
	 * Draws a textured overlay for one area on texture unit 1; unit 0 is used for the page itself.
	 */
	private void drawAreaTexture(int matrixIndex, RectF pRect, ISv2Area area, TextureSource texture, float tWidth, float tHeight) {
		mVboArea.setArea(pRect, area, tWidth, tHeight);
		IDrawDogEarProgram drawDogEarProgram = mRootRenderer.getDrawDogEarProgram();

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTexId());

		mVboArea.bind();
		drawDogEarProgram.useProgram();

		drawDogEarProgram.set_uTex(1);
		drawDogEarProgram.set_uPVMatrix(matrix, matrixIndex);
		// Interleaved vertex data: the position starts at float 0 and the texture coordinate at
		// float 3 of each stride.
		drawDogEarProgram.set_aPosition(mVboArea.stride(), 0);
		drawDogEarProgram.set_aTexCoord(mVboArea.stride(), 3);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVboArea.counts());
		
		drawDogEarProgram.release();
		mVboArea.unbind();
	}
	
	/**
	 * Draws a flat colour fill over an area; the colour is four RGBA floats read from color at
	 * offset.
	 */
	private void drawAreaMarker(int matrixIndex, RectF pRect, ISv2Area area, float tWidth, float tHeight, float[] color, int offset) {
		mVboArea.setArea(pRect, area, tWidth, tHeight);
		IDrawTapAreaProgram drawTapAreaProgram = mRootRenderer.getDrawTapAreaProgram();
		
		mVboArea.bind();
		drawTapAreaProgram.useProgram();

		drawTapAreaProgram.set_uPVMatrix(matrix, matrixIndex);
		drawTapAreaProgram.set_aPosition(mVboArea.stride(), 0);
		drawTapAreaProgram.set_uColor(color, offset);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVboArea.counts());
		
		drawTapAreaProgram.release();
		mVboArea.unbind();
	}
	
	/**
	 * Receives the dog-ear rectangle in bitmap pixels plus whether it sits on the left; the
	 * returned value is passed back from calcDogEarArea.
	 */
	public interface ICalcDogEarArea {
		public boolean onResult(ISv2Area dogEarArea, boolean bLeftDogEar);
	}
	
	private boolean calcDogEarArea(float modelWidth, float modelHeight, float bitmapWidth, float bitmapHeight, int spread, ICalcDogEarArea callback) {
		IDogEarVBO dogEarVbo = mRootRenderer.getDogEarVBO();
		if(null != dogEarVbo) {
			boolean bLeftDogEar = false;
			// The dog-ear size comes from the VBO in model units and is converted to bitmap pixels
			// using the bitmap-to-model ratio.
			float dogEarWidth = dogEarVbo.width() * (bitmapWidth / modelWidth);
			float dogEarHeight = dogEarVbo.height() * (bitmapHeight / modelHeight);
			
			// calc DogEarArea Model
			Sv2Area dogEarArea = new Sv2Area();
			// Spread 1 puts the dog ear top-left and spread 2 top-right; other spread values
			// follow the content direction.
			switch(spread) {
			case 1:
				dogEarArea.left = 0.0f;
				dogEarArea.top = 0.0f;
				dogEarArea.right = dogEarWidth;
				dogEarArea.bottom = dogEarHeight;
				bLeftDogEar = true;
				break;
			case 2:
				dogEarArea.left = bitmapWidth - dogEarWidth;
				dogEarArea.top = 0.0f;
				dogEarArea.right = bitmapWidth;
				dogEarArea.bottom = dogEarHeight;
				break;
			default:
				if(mRootRenderer.getContentDirection() == 0) {
					// left to right
					dogEarArea.left = bitmapWidth - dogEarWidth;
					dogEarArea.top = 0.0f;
					dogEarArea.right = bitmapWidth;
					dogEarArea.bottom = dogEarHeight;
				} else {
					// right to left
					dogEarArea.left = 0.0f;
					dogEarArea.top = 0.0f;
					dogEarArea.right = dogEarWidth;
					dogEarArea.bottom = dogEarHeight;
					bLeftDogEar = true;
				}
				break;
			}
			return callback.onResult(dogEarArea, bLeftDogEar);
		}
		// Without a dog-ear VBO there is no area, so drawing skips it and taps never hit it.
		return false;
	}
	
	/**
	 * Draws every tap area and the dog ear on one page, using the same matrix slot as the page so
	 * the overlays line up with it.
	 */
	private void drawTapArea(int matrixIndex, RectF pRect, final float bitmapWidth, final float bitmapHeight, final ISv2PageData pageData) {
		if(null != pageData) {
			for(ISv2Area area:pageData.getSv2TapAreas()) {
				TextureSource texture = area.getTexture();
				if(null != texture) {
					drawAreaTexture(matrixIndex, pRect, area, texture, bitmapWidth, bitmapHeight);
				}
				
				// Optional overlays are controlled by app flags: 8192 draws link highlights and 2
				// tints each area translucent blue.
				if(mRootRenderer.checkAppFlags(8192)) {
					IDrawUtils drawUtils = mRootRenderer.drawUtils();
					if(null != drawUtils) {
						drawUtils.drawLink(matrix, matrixIndex, 
								pRect, area, (int)bitmapWidth, (int)bitmapHeight, mRootRenderer.getLinkColor(), 0);
					}
				}
				
				if(mRootRenderer.checkAppFlags(2)) {
					drawAreaMarker(matrixIndex, 
							pRect, area, bitmapWidth, bitmapHeight,
							new float[]{0.f, 0.f, 1.0f, 0.2f}, 0
							);
				}
				
				// A fading grey flash with alpha 0.8·cos((1 − a)·π/2): a = 1 gives 0.8, a = 0.5
				// about 0.566, and the flash disappears as a reaches 0.
				float animationValue = area.getAnimation();
				if(animationValue > 0.0f) {
					drawAreaMarker(matrixIndex, 
							pRect, area, bitmapWidth, bitmapHeight,
							new float[]{0.5f, 0.5f, 0.5f, (float)(0.8d * Math.cos((1.0d - animationValue) * Math.PI / 2))}, 0
							);
				}
			}
			
			// Page width and height in model units are taken from the page rect, whose top is
			// greater than its bottom.
			calcDogEarArea(pRect.right - pRect.left, pRect.top - pRect.bottom, bitmapWidth, bitmapHeight, pageData.getSpread(), new ICalcDogEarArea() {
				
				@Override
				public boolean onResult(ISv2Area dogEarArea, boolean bLeftDogEar) {
					if(mRootRenderer.checkAppFlags(2)) {
						drawAreaMarker(matrixIndex, 
								pRect, dogEarArea, bitmapWidth, bitmapHeight,
								new float[]{0.f, 0.2f, 1.0f, 0.2f}, 0
								);
					}
					
					if(pageData.isBookmarked()) {
						TextureSource dogEarTexture = bLeftDogEar ? mRootRenderer.getLeftDogEarTexture() : mRootRenderer.getRightDogEarTexture();
						if(null != dogEarTexture) {
							drawAreaTexture(matrixIndex, 
									pRect, dogEarArea, dogEarTexture, bitmapWidth, bitmapHeight);
						}
					}
					// Drawing ignores the result; only checkTapDogEar uses the callback's return
					// value.
					return false;
				}
			});
		}
	}
	
	@Override
	public void draw() {
		// While an animation runs, each frame produces a position queued as an absolute scroll, so
		// it takes effect through the event queue rather than in this frame.
		if(!getInterpolator().isCompleted()) {
			Logger2.log(new Object[]{startTick, mRootRenderer.getFrameTick()});
			boolean bEndOfAnimation =
                    getInterpolator().getPosition(mRootRenderer.getFrameTick() - startTick, new IPositionInterpolator.IResult() {
						@Override
						public void onPosition(float x, float y, float vx, float vy, float ax, float ay) {
                            Logger2.log(new Object[]{x, y});
                            mRootRenderer.queueEvent(new ScrollAbsRunnable(x, y));
                        }
					});
			// When the animation ends, adjustPagePosition decides whether the scroll crossed into
			// a neighbouring page.
			if(bEndOfAnimation) mRootRenderer.queueEvent(mAdjustPagePositionRunnable);
			mRootRenderer.requestRender();
		}
		
		Logger2.log(new Object[]{current_position_x, current_position_y, mRootRenderer.getFrameTick()});
		// The boundary check runs before the page data is refreshed and before drawing, so this
		// frame already uses the corrected position.
		checkBoundary();
		Logger2.log(current_position_x, current_position_y);
		updatePageData();
		
		// Keeps frames coming while the current page is missing, still loading or animating.
		if(null == pageDataCenter || !pageDataCenter.isValid() || pageDataCenter.hasAnimation()) {
			// for animation
			mRootRenderer.requestRender();
		}
		if(bResetZoomAndScroll) {
			if(mVboCurrent.getModelWidth() > 0.0f) {
				showCurrentPageTop();
				bResetZoomAndScroll = false;
			} else {
				// retry
				mRootRenderer.requestRender();
			}
		}

		// The combined scaling×drawing matrix for this frame is the base that each page matrix
		// copies before adding its own translation.
		Matrix.multiplyMM(matrix, kDrawingWork, matrix, kScalingMatrix, matrix, kDrawingMatrix);
		// Stays 0 when the current page has no bitmap, so neighbours are then offset by only half
		// their own width plus the gap.
		float centerW = 0.0f;
		// Invalid pages are treated as absent and are not drawn.
		ISv2PageData pdl = pageDataLeft != null && pageDataLeft.isValid() ? pageDataLeft : null;
		ISv2PageData pdc = pageDataCenter != null && pageDataCenter.isValid() ? pageDataCenter : null;
		ISv2PageData pdr = pageDataRight != null && pageDataRight.isValid() ? pageDataRight : null;

		IDrawPageTextureProgram drawPageTextureProgram = mRootRenderer.getDrawPageTextureProgram();

		if (pdc != null) {
			Bitmap c = pdc.getBitmap();
			// Written even when the bitmap is null, because onTap later inverts this slot to map
			// taps onto the current page.
			System.arraycopy(matrix, kDrawingWork, matrix, kCenterMatrix, 16);
			Matrix.translateM(matrix, kCenterMatrix, current_position_x, current_position_y, 0.0f);
			if (c != null) {
				centerW = centerRect.right - centerRect.left;

				mVboCurrent.bind();
				drawPageTextureProgram.useProgram();
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureCenter.getTexId());

				drawPageTextureProgram.set_uTex(0);
				drawPageTextureProgram.set_uPVMatrix(matrix, kCenterMatrix);
				drawPageTextureProgram.set_uBitmapSize(c.getWidth(), c.getHeight());
				drawPageTextureProgram.set_aPosition(mVboCurrent.stride(), 0);
				drawPageTextureProgram.set_aTexCoord(mVboCurrent.stride(), 3);
				// App flag 1024 turns on the shader's mark mode for the current page only;
				// neighbours always pass 0.
				if (mRootRenderer.checkAppFlags(1024)) {
					drawPageTextureProgram.set_uMarkFlag(1);
				} else {
					drawPageTextureProgram.set_uMarkFlag(0);
				}
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVboCurrent.counts());

				drawPageTextureProgram.release();
				mVboCurrent.unbind();
				drawTapArea(kCenterMatrix, centerRect, c.getWidth(), c.getHeight(), pdc);
			}
		}
			// The left page sits a half-width of each page plus the left gap to the left of the
			// current page's centre.
			if(pdl != null) {
				// left page
				Bitmap l = pdl.getBitmap();
				if(l != null) {
					System.arraycopy(matrix, kDrawingWork, matrix, kLeftMatrix, 16);
					Matrix.translateM(matrix, kLeftMatrix,
							current_position_x - ((centerW + mVboLeft.getModelWidth()) / 2.0f + leftGap()),
							current_position_y, 0.0f);
					mVboLeft.bind();
					
					drawPageTextureProgram.useProgram();
					
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureLeft.getTexId());
					
					drawPageTextureProgram.set_uTex(0);
					drawPageTextureProgram.set_uPVMatrix(matrix, kLeftMatrix);
					drawPageTextureProgram.set_uBitmapSize(l.getWidth(), l.getHeight());
					drawPageTextureProgram.set_aPosition(mVboLeft.stride(), 0);
					drawPageTextureProgram.set_aTexCoord(mVboLeft.stride(), 3);
					drawPageTextureProgram.set_uMarkFlag(0);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVboLeft.counts());
					
					drawPageTextureProgram.release();
					mVboLeft.unbind();
					drawTapArea(kLeftMatrix, leftRect, l.getWidth(), l.getHeight(), pdl);
				}
			}

			// right page
			if(pdr != null) {
				Bitmap r = pdr.getBitmap();
				if(r != null) {
					// The right page sits a half-width of each page plus the right gap to the
					// right of the current page's centre.
					System.arraycopy(matrix, kDrawingWork, matrix, kRightMatrix, 16);
					Matrix.translateM(matrix, kRightMatrix,
							(centerW + mVboRight.getModelWidth()) / 2.0f + rightGap() + current_position_x,
							current_position_y, 0.0f);
					
					
					mVboRight.bind();
					drawPageTextureProgram.useProgram();
					
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureRight.getTexId());
					
					drawPageTextureProgram.set_uTex(0);
					drawPageTextureProgram.set_uPVMatrix(matrix, kRightMatrix);
					drawPageTextureProgram.set_uBitmapSize(r.getWidth(), r.getHeight());
					drawPageTextureProgram.set_aPosition(mVboRight.stride(), 0);
					drawPageTextureProgram.set_aTexCoord(mVboRight.stride(), 3);
					drawPageTextureProgram.set_uMarkFlag(0);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVboRight.counts());
					
					drawPageTextureProgram.release();
					mVboRight.unbind();
					drawTapArea(kRightMatrix, rightRect, r.getWidth(), r.getHeight(), pdr);
				}
				
			}
		// Queued scroll requests are checked after every frame, so they resume once the running
		// animation has finished.
		checkScrollRequestQueue();
	}
	
	private void checkScrollRequestQueue() {
		if(!scrollRequestQueue.isEmpty()) {
			mRootRenderer.queueEvent(mScrollRequest);
			mRootRenderer.requestRender();
		}
	}
	
	@Override
	public void nextPosition(int direction) {
		// For direction 0 with content direction 0 the left-side scroll is queued; any other
		// content direction swaps the two, and the same swap applies to direction 1.
		if(direction == 0) {
			if(mRootRenderer.getContentDirection() == 0) {
				scrollLeft();
			} else {
				scrollRight();
			}
		} else {
			if(mRootRenderer.getContentDirection() == 0) {
				scrollRight();
			} else {
				scrollLeft();
			}
		}
	}

	/**
	 * double tap
	 */
	@Override
	public boolean onDoubleTap(float cX, float cY) {
		// Converted on the calling thread; DoubleTapRunnable only receives viewport-space values.
		float a_cX = cvtFocusX(cX);
		float a_cY = cvtFocusY(cY);
		
		DoubleTapRunnable runnable = new DoubleTapRunnable(a_cX, a_cY);
		mRootRenderer.queueEvent(runnable);
		return false;
	}

	/**
	 * on Down X Y
	 */
	@Override
	public boolean onDown(float x, float y) {
		Logger2.log(new Object[0]);
		// A new touch ends any pinch state and re-anchors the drag to the current position.
		bPinchFlag = false;
		mRootRenderer.queueEvent(mSetBaseRunnable);
		return true;
	}

	/**
	 * onFling X Y
	 */
	@Override
	public boolean onFling(float downX, float downY, float velocityX, float velocityY) {
		Logger2.log(new Object[]{downX, downY, velocityX, velocityY});
		
		if(bPinchFlag) return true;
		// Flings are ignored while an animation is running, so they never interrupt one.
		if(!getInterpolator().isCompleted()) return true;
		
		float magni = 0.8f;

		// Without zoom, only horizontal speed counts: |vx| > 0.3 (0.09 squared) queues a page
		// scroll, and a positive vx scrolls right.
		if(getScaleFactor() == 1.0f) {
			if((velocityX * velocityX) > 0.09f) {
				if(velocityX > 0) {
					scrollRight();
				} else {
					scrollLeft();
				}
			}
		} else {	// scaling mode
			// When zoomed, vertical speed is weighted by 0.8 before comparing with the threshold
			// of 1; vx = 0.6 and vy = 1 give 0.36 + 0.64 = 1.0, which is not above 1, so the page
			// position is only adjusted.
			if ((velocityY * magni * velocityY * magni) + (velocityX * velocityX) > (kZoomScrollThreshold * kZoomScrollThreshold)) {
				mRootRenderer.queueEvent(new ZoomScrollerRunnable(velocityX, velocityY));
			} else {
				mRootRenderer.queueEvent(mAdjustPagePositionRunnable);
			}
		}
			
		mRootRenderer.requestRender();
		return true;
	}

	/**
	 *  Tap Action
	 */
	@Override
	public boolean onTap(float x, float y, ISv2Area.ITapCallback tapCallback) {
		Logger2.log(new Object[]{x, y});
		boolean bRetValue = false;

		// center page model 
		boolean needUpdate = false;

		// Relies on the page matrices written by the last draw(); inverting them unprojects the
		// tap into each page's model space.
		Matrix.invertM(matrix, kDrawingInvert, matrix, kCenterMatrix);
		float[] pivotCenterV = new float[8];
		pivotCenterV[0] = 0.0f;
		pivotCenterV[1] = 0.0f;
		pivotCenterV[2] = 0.0f;
		pivotCenterV[3] = 0.0f;
		// The screen pixel is converted to normalized device coordinates, with y flipped.
		pivotCenterV[4] = x / mRootRenderer.getScreenWidth() * 2.0f - 1.0f;
		pivotCenterV[5] = 1.0f - y / mRootRenderer.getScreenHeight() * 2.0f;
		pivotCenterV[6] = 0.0f;
		pivotCenterV[7] = 1.0f;

		Matrix.multiplyMV(pivotCenterV, 0, matrix, kDrawingInvert, pivotCenterV, 4);
		// Model x is converted to bitmap pixels as width·(x/modelWidth + 0.5); for example, with a
		// bitmap width of 600 and a model width of 1.5, x = 0.375 gives 450.
		float centerTx = mVboCurrent.getBitmapWidth() * (pivotCenterV[0] * 2.0f / mVboCurrent.getModelWidth()) / 2.0f
				+ mVboCurrent.getBitmapWidth() / 2.0f;
		// Model y is flipped into bitmap rows so that the page's top edge maps to row 0.
		float centerTy = (mVboCurrent.getBitmapHeight() / 2.0f) - mVboCurrent.getBitmapHeight() * (pivotCenterV[1] * 2.0f / mVboCurrent.getModelHeight()) / 2.0f;

			// fire event
		if(null != pageDataCenter) {
			
			boolean bTapDogEar = false;
			
				// The first area that contains the point and returns true from onTap ends the
				// search; areas returning false let later ones try.
				for(ISv2Area area:pageDataCenter.getSv2TapAreas()) {
					if(!area.contains(centerTx, centerTy)) continue;
					bRetValue = area.onTap(centerTx, centerTy, tapCallback);
					if(bRetValue) {
						needUpdate = true;
						break;
					}
				}

			// A dog-ear hit toggles the bookmark and counts as handled even if an area has already
			// responded.
			bTapDogEar = checkTapDogEar(mVboCurrent.getModelWidth(), mVboCurrent.getModelHeight(), 
					                    mVboCurrent.getBitmapWidth(), mVboCurrent.getBitmapHeight(),
					                    pageDataCenter.getSpread(),
					                    centerTx, centerTy);
			if(bTapDogEar) {
				// add Bookmark / Remove Bookmark
				needUpdate = bRetValue = true;
				tapCallback.tapBookmark(pageDataCenter);
			}

			if(needUpdate) pageDataCenter.update(this);
		}

			// left page model
			if(!bRetValue) {
				// The left page is tested only if the current page did not handle the tap, and the
				// right page only if neither did.
				Matrix.invertM(matrix, kDrawingInvert, matrix, kLeftMatrix);
				float[] pivotLeftV = new float[8];
				pivotLeftV[0] = 0.0f;
				pivotLeftV[1] = 0.0f;
				pivotLeftV[2] = 0.0f;
				pivotLeftV[3] = 0.0f;
				pivotLeftV[4] = x / mRootRenderer.getScreenWidth() * 2.0f - 1.0f;
				pivotLeftV[5] = 1.0f - y / mRootRenderer.getScreenHeight() * 2.0f;
				pivotLeftV[6] = 0.0f;
				pivotLeftV[7] = 1.0f;

				Matrix.multiplyMV(pivotLeftV, 0, matrix, kDrawingInvert, pivotLeftV, 4);
				float leftTx = mVboLeft.getBitmapWidth() * (pivotLeftV[0] * 2.0f / mVboLeft.getModelWidth()) / 2.0f
						+ mVboLeft.getBitmapWidth() / 2.0f;
				float leftTy = (mVboLeft.getBitmapHeight() / 2.0f) - mVboLeft.getBitmapHeight() * (pivotLeftV[1] * 2.0f / mVboLeft.getModelHeight()) / 2.0f;

				needUpdate = false;
				// fire event
				if(null != pageDataLeft) {
					boolean bTapDogEar = false;
					
					for(ISv2Area area:pageDataLeft.getSv2TapAreas()) {
						if(!area.contains(leftTx, leftTy)) continue;
						bRetValue = area.onTap(leftTx, leftTy, tapCallback);
						if(bRetValue) {
							needUpdate = true;
							break;
						}
					}
					
					bTapDogEar = checkTapDogEar(mVboLeft.getModelWidth(), mVboLeft.getModelHeight(),
							                    mVboLeft.getBitmapWidth(), mVboLeft.getBitmapHeight(),
							                    pageDataLeft.getSpread(),
							                    leftTx, leftTy);
					if(bTapDogEar) {
						needUpdate = bRetValue = true;
						tapCallback.tapBookmark(pageDataLeft);
					}

					if(needUpdate) pageDataLeft.update(this);
				}
			}
			
			// right page model
			if(!bRetValue) {
				Matrix.invertM(matrix, kDrawingInvert, matrix, kRightMatrix);
				float[] pivotRightV = new float[8];
				pivotRightV[0] = 0.0f;
				pivotRightV[1] = 0.0f;
				pivotRightV[2] = 0.0f;
				pivotRightV[3] = 0.0f;
				pivotRightV[4] = x / mRootRenderer.getScreenWidth() * 2.0f - 1.0f;
				pivotRightV[5] = 1.0f - y / mRootRenderer.getScreenHeight() * 2.0f;
				pivotRightV[6] = 0.0f;
				pivotRightV[7] = 1.0f;

				Matrix.multiplyMV(pivotRightV, 0, matrix, kDrawingInvert, pivotRightV, 4);
				float rightTx = mVboRight.getBitmapWidth() * (pivotRightV[0] * 2.0f / mVboRight.getModelWidth()) / 2.0f
								+ mVboRight.getBitmapWidth() / 2.0f;
				float rightTy = (mVboRight.getBitmapHeight() / 2.0f) - mVboRight.getBitmapHeight() * (pivotRightV[1] * 2.0f / mVboRight.getModelHeight()) / 2.0f;

				needUpdate = false;
				// fire event
				if(null != pageDataRight) {
					boolean bTapDogEar = false;
					
					for(ISv2Area area:pageDataRight.getSv2TapAreas()) {
						if(!area.contains(rightTx, rightTy)) continue;
						bRetValue = area.onTap(rightTx, rightTy, tapCallback);
						if(bRetValue) {
							needUpdate = true;
							break;
						}
					}
					
					bTapDogEar = checkTapDogEar(mVboRight.getModelWidth(), mVboRight.getModelHeight(),
														 mVboRight.getBitmapWidth(), mVboRight.getBitmapHeight(),
							                             pageDataRight.getSpread(),
														 rightTx, rightTy);
					if(bTapDogEar) {
						needUpdate = bRetValue = true;
						tapCallback.tapBookmark(pageDataRight);
					}

					if(needUpdate) pageDataRight.update(this);
				}
			}
			
			// True when any page area or dog ear handled the tap.
			return bRetValue;
	}
	
	/**
	 * Hit-tests the same dog-ear rectangle that drawTapArea draws, in bitmap pixels.
	 */
	private boolean checkTapDogEar(float tapModelWidth, float tapModelHeight,
			                       float bitmapWidth, float bitmapHeight,
			                       int spread, final float tapX, final float tapY) {
		
		return calcDogEarArea(tapModelWidth, tapModelHeight, 
				              bitmapWidth, bitmapHeight,
				              spread, new ICalcDogEarArea() {
			
			@Override
			public boolean onResult(ISv2Area dogEarArea, boolean bLeftDogEar) {
				return dogEarArea.contains(tapX, tapY);
			}
		});
	}

	/**
	 * scale Action
	 */
	@Override
	public boolean onScale(float s, float pX, float pY) {
		mRootRenderer.queueEvent(new ScaleRunnable(s, pX, pY));
		return true;
	}

	/**
	 * scale begin Action
	 */
	@Override
	public boolean onScaleBegin(float s, float pX, float pY) {
		// Only sets the flag; scale steps arrive through onScale.
		bPinchFlag = true;
		return true;
	}

	/**
	 * scale end Action
	 */
	@Override
	public boolean onScaleEnd(float s, float pX, float pY) {
		// Only requests a frame; the final zoom from the last ScaleRunnable stays in place.
		mRootRenderer.queueEvent(mScaleEndRunnable);
		return true;
	}

	/**
	 * scroll Action
	 */
	@Override
	public boolean onScroll(float dx, float dy) {
		if(bPinchFlag) return true;
		if(!getInterpolator().isCompleted()) return true;
		// The drag is divided by the zoom so the page follows the finger; at zoom 2 a drag moves
		// half as many model units.
		float factor = getScaleFactor();
		ScrollRunnable runnable = new ScrollRunnable(dx / factor, dy / factor);
		mRootRenderer.queueEvent(runnable);
		return true;
	}

	@Override
	public void releaseGLResources() {
		Logger2.log(new Object[0]);
		purgeTextures();
	}
	
	/**
	 * Deletes all three textures and clears the setup flag so the next initGLResources recreates
	 * them.
	 */
	private void purgeTextures() {
		GLES20.glDeleteTextures(textures.length, textures, 0);
		bSetupTextures = false;
	}

	@Override
	public IEpubPageInfo makeEpubPageInfo(ISv2PageData pageData) {
		return new EpubPageInfoForOmfHorizontal(pageData);
	}

	/**
	 * Compares references, so only the exact objects held in the three slots count as shown.
	 */
	@Override
	public boolean isShownPage(ISv2PageData pageData) {
		return (pageDataCenter == pageData || pageDataLeft == pageData || pageDataRight == pageData);
	}

	private ISv2RenderingInfo.IShiftCallback goRightCallback = new ISv2RenderingInfo.IShiftCallback() {

		@Override
		public void onCompleted(int pageTransition) {
			if(pageTransition != 0) {
				// After a page turn, pages far from the new current page are cleaned up, and the
				// following updatePageData refreshes all three slots.
				cleanUpPageData(pageTransition);
				
				updatePageData();
				
				float backup_position_x = current_position_x;
				// The former current page is now the left neighbour, so its distance from the new
				// current page is added to keep the image still; the drag anchor is rebased so a
				// drag in progress continues smoothly.
				current_position_x = leftGap() + ((mVboLeft.getModelWidth() + mVboCurrent.getModelWidth()) / 2.0f) + backup_position_x;
				current_base_x = current_position_x;
				current_base_y = current_position_y;
				
				Logger2.log(new Object[]{current_position_x});
			}
		}
		
	};
	
	private ISv2RenderingInfo.IShiftCallback goLeftCallback = new ISv2RenderingInfo.IShiftCallback() {
		
		@Override
		public void onCompleted(int pageTransition) {
			if(pageTransition != 0) {
				cleanUpPageData(pageTransition);
				
				updatePageData();

				float backup_position_x = current_position_x;
				// Mirror of goRightCallback: the former current page is now on the right, so its
				// distance is subtracted.
				current_position_x = backup_position_x - ((mVboRight.getModelWidth() + mVboCurrent.getModelWidth()) / 2.0f + rightGap());
				current_base_x = current_position_x;
				current_base_y = current_position_y;
				Logger2.log(new Object[]{current_position_x});
			}
		}
	};
	
	private void cleanUpPageData(int pageTransition) {
		// clean up
		ISv2PageData currentPageData = mRootRenderer.getCurrentPageData();
		if(currentPageData != null) {
			// Transition 2 releases the page two steps after the current one; any other value
			// releases the page two steps before it.
			if(pageTransition == 2) {
				ISv2PageData next = currentPageData.nextPageData();
				if(next != null && next.nextPageData() != null) {
					next.nextPageData().cleanup();
				}
			} else {
				ISv2PageData prev = currentPageData.prevPageData();
				if(prev != null && prev.prevPageData() != null) {
					prev.prevPageData().cleanup();
				}
			}
			
		}
		// Forces a full refresh so every slot reloads the pages that now sit around the new
		// current page.
		bUpdateDataFlag = true;
	}
}
