package com.draratro.drbd.epubreader2.renderer;

import a8.StateMachine;
import a8.BaseState;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import app.gl.FloatBufferUtil;
import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IPageData;
import com.draratro.drbd.epubreader2.IPageRenderer;
import com.draratro.drbd.epubreader2.R;
import com.draratro.drbd.epubreader2.ZoomScaleFactor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import logging.LogHolder;

import app.gl.GlTexture;

class EpubGLRenderer implements GLSurfaceView.Renderer, IEpubGLRenderer {

	private final float minBookmarkSize = 96.f;

	private int surfaceWidth = 0, surfaceHeight = 0;

	private long lastTick = 0;
	public interface PeelCheckCallback {
		void result(boolean isPeelPrev, boolean isPeelNext);
	}

	// direction: 0 unsettled, 1 forward, 2 backward
	// attitude: 1 execute, 2 cancel, 3 prev barrier, 4 next barrier
	public static class Operation implements IPageRenderer.IOperation {
		public @Override
		int attitude() {
			return mAttitude;
		}

		public @Override
		int direction() {
			return mDirection;
		}
		public void reset() {
			setDirection(0);
			setAttitude(2);
		}
		public void set(final IPageRenderer.IOperation ope) {
			setDirection(ope.direction());
			setAttitude(ope.attitude());
		}
		@Override
		public String toString() {
			String att = "not-def";
			switch(mAttitude) {
				case 2: att = "cancel"; break;
				case 1: att = "execute"; break;
				case 4: att = "next barrier"; break;
				case 3: att = "prev barrier"; break;
			}
			String dir = "not-def";
			switch(mDirection) {
				case 2: dir = "backward"; break;
				case 1: dir = "forward"; break;
				case 0: dir = "unsettle"; break;
			}
			return String.format(Locale.US, "Operation[att:%s, dir:%s]", att, dir);
		}
		public void setAttitude(final int att) {
			mAttitude = att;
		}
		public void setDirection(final int dir) {
			mDirection = dir;
		}
		private int mDirection = 0;
		private int mAttitude = 2;
	}

	private IPageTexture[] mPageTextures;
	private IPageData[] mPageData;
	private float mBookmarkSize;
	final private int kPrevTex = 0;
	final private int kCurTex = 1;
	final private int kNextTex = 2;
	final private int kWorkTex = 3;
	private float []mCamera = {0.0f, 0.0f, 2.0f,
							   0.0f, 0.0f, -2.0f,
							   0.0f, 1.0f, 0.0f};
	private float []mPV = {0.0f, 0.0f, 0.0f, 0.0f,
						   0.0f, 0.0f, 0.0f, 0.0f,
						   0.0f, 0.0f, 0.0f, 0.0f,
						   0.0f, 0.0f, 0.0f, 0.0f};

	final int SIZE_OF_FLOAT = 4;
	private IScaledVBO mVBOFull;
	private IRendererFunction mPeelRenderer;
	private IRendererFunction mSlideRenderer;
	private GLDrawTexture mGLDrawTexture;

	public static long getTickOf(EpubGLRenderer __this) {
		return __this.getTick();
	}
	private long getTick() {
		return System.currentTimeMillis();
	}

	private long mStartTick;
	private float mThresholdAnimationX = 1.f / 100.f;

	private float mDensity;
	private IEpubPageInfo evaluatePageData(IPageData pdata) {
		if (pdata == null)
			return null;
		return pdata.getPageInfo();
	}


	public static interface IRenderState extends BaseState {
		void autoTurn(int desiredAttentionOfCompleted);
		void draw();
		void enter();
		void executeAnimation(IPageRenderer.IAnimationListener listener);
		void leave();
		void onFling(float startX, float startY, float endX, float endY, float velocityX, float velocityY);
		void onScroll(float downX, float downY, float nowX, float nowY);
		void prepare();
	};

	public class SimpleState implements IRenderState {
		@Override
		public void autoTurn(int desiredAttentionOfCompleted) {
		}
		@Override
		public void draw() {
		}
		@Override
		public void enter() {
			LogHolder.log(new Object[]{getClass().getSimpleName()});
		}
		@Override
		public void executeAnimation(IPageRenderer.IAnimationListener listener) {
			LogHolder.log(new Object[]{getClass().getSimpleName(), listener.toString()});
			listener.onCompleted(new IPageRenderer.IOperation() {

				@Override
				public int attitude() {
					return 2;
				}

				@Override
				public int direction() {
					return 0;
				}

			});
		}
		@Override
		public void leave() {
			LogHolder.log(new Object[]{getClass().getSimpleName()});
		}
		@Override
		public void onFling(float startX, float startY, float endX, float endY,
				float velocityX, float velocityY) {
		}
		@Override
		public void onScroll(float downX, float downY, float nowX, float nowY) {
			// NOP
		}
		@Override
		public void prepare() {
		}

	}

	public class RenderStateManager extends StateMachine {
		public void setState(IRenderState state) {
			super.setState(state);
		}
		@Override
		public IRenderState getCurrentState() {
			return (IRenderState)super.getCurrentState();
		}
	}

	public class CompletedState extends SimpleState {
		@Override
		public void draw() {
			super.draw();
			((PageTexture)mPageTextures[kWorkTex]).setPageData(mPageData);
			((PageTexture)mPageTextures[kWorkTex]).updateTexture(mBookmarkSize, mDensity);
			mVBOFull.applyTexCoord();
			drawTextureOf(EpubGLRenderer.this, mVBOFull, mPageTextures[kWorkTex]);
		}
		@Override
		public void enter() {
			super.enter();
			// NOP
		}
		@Override
		public void leave() {
			super.leave();
		}
		public void setupTexture(IPageData pdata) {
			mPageData = pdata;
		}
		private IPageData mPageData;
	}


	public class InitializedState extends SimpleState {
		@Override
		public void enter() {
			super.enter();
			// NOP
		}
		@Override
		public void leave() {
			super.leave();
		}
	}


	public class SetupState extends SimpleState {
		@Override
		public void draw() {
			drawStillOf(EpubGLRenderer.this);
		}
		@Override
		public void enter() {
			super.enter();
			mDecidedOperation.setDirection(0);
			mDecidedOperation.setAttitude(2);
			mStateManager.setState(mAnimationState);
		}
		@Override
		public void leave() {
			super.leave();
		}
	}


	public class AnimationState extends SimpleState {
		@Override
		public void autoTurn(int desiredAttentionOfCompleted) {
			// Decides the operation for a programmatic turn: 0 cancels, 1 goes forward, 2 goes
			// backward. At the last or first page this becomes a barrier instead of a turn. Book
			// direction -1 cancels, and nothing happens when there is no current page.
			super.autoTurn(desiredAttentionOfCompleted);
			IPageData pdata = mPageData[kCurTex];
			if (pdata == null) {
				return;
			}
			IEpubPageInfo info = pdata.getPageInfo();
			boolean isFirstPage = info.isFirstPage();
			boolean isLastPage = info.isLastPage();

			switch(desiredAttentionOfCompleted) {
			case 0:
				mDecidedOperation.setDirection(0);
				mDecidedOperation.setAttitude(2);
				return;
			case 1:
				if (isLastPage) {
					mDecidedOperation.setDirection(1);
					mDecidedOperation.setAttitude(4);
					return;
				}
				switch(getPageDirectionOf(EpubGLRenderer.this)) {
				case -1:
					mDecidedOperation.setDirection(0);
					mDecidedOperation.setAttitude(2);
					break;
				case 0:
				case 1:
					mDecidedOperation.setDirection(1);
					mDecidedOperation.setAttitude(1);
					break;
				}
				return;
			case 2:
				if (isFirstPage) {
					mDecidedOperation.setDirection(2);
					mDecidedOperation.setAttitude(3);
					return;
				}
				switch(getPageDirectionOf(EpubGLRenderer.this)) {
				case -1:
					mDecidedOperation.setDirection(0);
					mDecidedOperation.setAttitude(2);
					break;
				case 0:
				case 1:
					mDecidedOperation.setDirection(2);
					mDecidedOperation.setAttitude(1);
					break;
				}
				break;
			}

		}


		@Override
		public void draw() {
			// Direction 0 draws the still page. Animation type 3 peels only when the neighbour
			// passed canPeel, and otherwise slides. Type 2 slides. Types 0, 1 and 4 do not
			// animate.
			if (mDecidedOperation.direction() == 0 ) {
				drawStillOf(EpubGLRenderer.this);
			} else {
				switch(getAnimationType()) {
				case 3:
					if (mDecidedOperation.direction() == 1 && isPeelNext(EpubGLRenderer.this) || //
							mDecidedOperation.direction() == 2 && isPeelPrev(EpubGLRenderer.this)) {
						if (getPeelRenderer() != null) {
							getPeelRenderer().draw(getDrawingContext(),  mNow,  mDown, mDecidedOperation);
						}
					} else {
						if (getSlideRenderer() != null) {
							getSlideRenderer().draw(getDrawingContext(),  mNow,  mDown, mDecidedOperation);
						}
					}
					break;
				case 4:
					drawStillOf(EpubGLRenderer.this);
					break;
				case 2:
					if (getSlideRenderer() != null) {
						getSlideRenderer().draw(getDrawingContext(),  mNow,  mDown, mDecidedOperation);
					}
					break;
				case 0:
				case 1:
					drawStillOf(EpubGLRenderer.this);
					break;
				}
			}
			// Once the interpolator reports completion, CompletedState is given the page that ends
			// up showing: the next or previous page for an executed turn, and the current page for
			// a cancel or a barrier. The listener is told before the switch to CompletedState.
			if (mbAnimation) {
				if (bCompleted) {
					switch(mDecidedOperation.attitude()) {
					case 2:
						getCompletedState(EpubGLRenderer.this).setupTexture(mPageData[kCurTex]);
						break;
					case 1:
						switch(mDecidedOperation.direction()) {
						case 1:
							getCompletedState(EpubGLRenderer.this).setupTexture(mPageData[kNextTex]);
							break;
						case 2:
							getCompletedState(EpubGLRenderer.this).setupTexture(mPageData[kPrevTex]);
							break;
						case 0:
							getCompletedState(EpubGLRenderer.this).setupTexture(mPageData[kCurTex]);
							break;
						}
						break;
					case 4:
					case 3:
						getCompletedState(EpubGLRenderer.this).setupTexture(mPageData[kCurTex]);
						break;
					}
					if (mAnimationListener != null) {
						LogHolder.log(new Object[]{mDecidedOperation.toString()});
						mAnimationListener.onCompleted(mDecidedOperation);
					}
					mbAnimation = false;
					bCompleted = false;
					getStateManager(EpubGLRenderer.this).setState(getCompletedState(EpubGLRenderer.this));
				}
			}
		}
		@Override
		public void enter() {
			super.enter();
			mNow[0] = 0.f; mNow[1] = 0.f;
			mDown[0] = 0.f; mDown[1] = 0.f;
			lastPosX = NOT_YET_INITIALIZED;
		}

		@Override
		public void executeAnimation(IPageRenderer.IAnimationListener listener) {
			// A second request while an animation is running is ignored, and its listener is never
			// called.
			if (mbAnimation) {
				LogHolder.log(new Object[0]);
				return;
			}
			mbAnimation = true;
			mAnimationListener = listener;
			// The goal x is in the same offset space as the drag: 0 snaps back. For an executed
			// turn it is ±1, with the sign set by the direction and the book direction. Forward in
			// book direction 0 gives -1.
			switch(mDecidedOperation.attitude()) {
			case 2:
			case 3:
			case 4:
				mGoalPos = 0.f;
				break;
			case 1:
				switch(mDecidedOperation.direction()) {
				case 0:
					mGoalPos = 0.f;
					break;
				case 1:
					switch(getPageDirectionOf(EpubGLRenderer.this)) {
					case -1:
						mGoalPos = 0.f;
						break;
					case 0:
						mGoalPos = -1.f;
						break;
					case 1:
						mGoalPos = 1.f;
						break;
					}
					break;
				case 2:
					switch(getPageDirectionOf(EpubGLRenderer.this)) {
					case -1:
						mGoalPos = 0.f;
						break;
					case 0:
						mGoalPos = 1.f;
						break;
					case 1:
						mGoalPos = -1.f;
						break;
					}
					break;
				}
				break;
			}
			float[] now = new float[2];
			float[] goal = new float[2];
			now[0] = mNow[0] - mDown[0];
			now[1] = mNow[1] - mDown[1];
			goal[0] = mGoalPos;
			goal[1] = 0.f;
			long duration = 0L;
			// Type 1 uses a duration of 0, so it jumps to the goal. Unknown types, and a missing
			// current page, stay at the current position with zero duration. A view type other
			// than 0 or 1 leaves the interpolator unset.
			switch(getAnimationType()) {
			default:
				LogHolder.log(new Object[]{getAnimationType()});
				mPositionInterpolator.setInitialPosition(now, now, 0);
				break;
			case 1:
				mPositionInterpolator.setInitialPosition(now, goal, duration);
				break;
			case 3:
				if (mDecidedOperation.direction() == 1 && isPeelNext(EpubGLRenderer.this)|| //
					mDecidedOperation.direction() == 2 && isPeelPrev(EpubGLRenderer.this)) {
					IPageData pdata = mPageData[kCurTex];
					if (pdata != null) {
						IEpubPageInfo info = pdata.getPageInfo();
						switch(info.getViewType()) {
						case 1:
							// A two-page view (type 1) peels only half the distance, so a goal of
							// ±1 becomes ±0.5.
							goal[0] = goal[0]/2.f;
							duration = 300;
							mPositionInterpolator.setInitialPosition(now, goal, duration);
							break;
						case 0:
							duration = 200;
							mPositionInterpolator.setInitialPosition(now, goal, duration);
							break;
						}
					} else {
						LogHolder.log(new Object[0]);
						mPositionInterpolator.setInitialPosition(now, now, 0);
					}
				} else {
					IPageData pdata = mPageData[kCurTex];
					if (pdata != null) {
						IEpubPageInfo info = pdata.getPageInfo();
						switch(info.getViewType()) {
						case 1:
							duration = 300;
							mPositionInterpolator.setInitialPosition(now, goal, duration);
							break;
						case 0:
							duration = 200;
							mPositionInterpolator.setInitialPosition(now, goal, duration);
							break;
						}
					} else {
						LogHolder.log(new Object[0]);
						mPositionInterpolator.setInitialPosition(now, now, 0);
					}
				}
				break;
			case 2:
			case 4: {
				IPageData pdata = mPageData[kCurTex];
				if (pdata != null) {
					IEpubPageInfo info = pdata.getPageInfo();
					switch(info.getViewType()) {
					case 0:
						duration = 200;
						mPositionInterpolator.setInitialPosition(now, goal, duration);
						break;
					case 1:
						duration = 300;
						mPositionInterpolator.setInitialPosition(now, goal, duration);
						break;
					}
				} else {
					LogHolder.log(new Object[0]);
					mPositionInterpolator.setInitialPosition(now, now, 0);
				}
				break;
			}
			}
			mStartTick = getTickOf(EpubGLRenderer.this);
		}
		@Override
		public void leave() {
			super.leave();
			if (mbAnimation && !bCompleted) {
				LogHolder.log(new Object[0]);
			}
		}
		public boolean isAnimate() {
			return mbAnimation;
		}

		@Override
		public void onFling(float startX, float startY, float endX, float endY,
				float velocityX, float velocityY) {
			super.onFling(startX, startY, endX, endY, velocityX, velocityY);
			IPageData pdata = mPageData[kCurTex];
			if (pdata == null) {
				return;
			}
			IEpubPageInfo info = pdata.getPageInfo();
			boolean isFirstPage = info.isFirstPage();
			boolean isLastPage = info.isLastPage();
			// A fling with no direction picks one from the sign of velocityX and the book
			// direction. Direction 0 (unsettled) with book direction -1 is turned into a cancel
			// below. The second block then makes the fling's sign decide again, so a fling against
			// an already chosen direction cancels it.
			if (mDecidedOperation.direction() == 0) {
				switch(getPageDirectionOf(EpubGLRenderer.this)) {
				case 0:
					if (velocityX > 0.f) {
						mDecidedOperation.setDirection(2);
						if (isFirstPage) {
							mDecidedOperation.setAttitude(3);
						} else {
							mDecidedOperation.setAttitude(1);
						}
					} else {
						mDecidedOperation.setDirection(1);
						if (isLastPage) {
							mDecidedOperation.setAttitude(4);
						} else {
							mDecidedOperation.setAttitude(1);
						}
					}
					break;
				case 1:
					if (velocityX > 0.f) {
						mDecidedOperation.setDirection(1);
						if (isLastPage) {
							mDecidedOperation.setAttitude(4);
						} else {
							mDecidedOperation.setAttitude(1);
						}
					} else {
						mDecidedOperation.setDirection(2);
						if (isFirstPage) {
							mDecidedOperation.setAttitude(3);
						} else {
							mDecidedOperation.setAttitude(1);
						}
					}
					break;
				case -1:
					mDecidedOperation.setDirection(0);
					mDecidedOperation.setAttitude(1);
					break;
				}
			}

			if (mDecidedOperation.direction() == 0 ) {
				mDecidedOperation.setAttitude(2);
			} else if (mDecidedOperation.direction() == 1) {
				if (isLastPage) {
					mDecidedOperation.setAttitude(4);
				} else {
					switch(getPageDirectionOf(EpubGLRenderer.this)) {
					case 0:
						if (velocityX > 0.f) {
							mDecidedOperation.setAttitude(2);
						} else {
							mDecidedOperation.setAttitude(1);
						}
						break;
					case 1:
						if (velocityX > 0.f) {
							mDecidedOperation.setAttitude(1);
						} else {
							mDecidedOperation.setAttitude(2);
						}
						break;
					}
				}
			} else if (mDecidedOperation.direction() == 2) {
				if (isFirstPage) {
					mDecidedOperation.setAttitude(3);
				} else {
					switch(getPageDirectionOf(EpubGLRenderer.this)) {
					case 0:
						if (velocityX > 0.f) {
							mDecidedOperation.setAttitude(1);
						} else {
							mDecidedOperation.setAttitude(2);
						}
						break;
					case 1:
						if (velocityX > 0.f) {
							mDecidedOperation.setAttitude(2);
						} else {
							mDecidedOperation.setAttitude(1);
						}
						break;
					}
				}
			}
		}
		@Override
		public void onScroll(float downX, float downY, float nowX, float nowY) {
			super.onScroll(downX, downY, nowX, nowY);
			if (mbAnimation) {
				return;
			}
			IPageData pdata = mPageData[kCurTex];
			if (pdata != null) {
				IEpubPageInfo info = pdata.getPageInfo();
				boolean isFirstPage = info.isFirstPage();
				boolean isLastPage = info.isLastPage();

				float forward = 0.f;
				float backward = 0.f;
				switch(getPageDirectionOf(EpubGLRenderer.this)) {
				case 0:
					forward = 1.f;
					backward = -1.f;
					if (isFirstPage) {
						forward = 0.f;
					}
					if (isLastPage) {
						backward = 0.f;
					}
					break;
				case 1:
					forward = 1.f;
					backward = -1.f;
					if (isLastPage) {
						forward = 0.f;
					}
					if (isFirstPage) {
						backward = 0.f;
					}
					break;
				case -1:
					break;
				}
				// The drag offset is clamped to -1..1 in both axes. Toward a missing neighbour
				// (first or last page) the limit drops to 0, so the page cannot be pulled that
				// way.
				if ((nowX - downX) > forward) {
					nowX = downX + forward;
				}
				if ((nowX - downX) < backward) {
					nowX = downX + backward;
				}

				if (nowY - downY > 1.f) {
					nowY = downY + 1.f;
				}
				if (nowY - downY < -1.f) {
					nowY = downY - 1.f;
				}

				// Below the 0.01 threshold nothing is committed. Past it, the first crossing fixes
				// the direction, and the turn executes only while the finger keeps moving that way
				// since the previous event. Reversing, or the very first event (lastPosX still
				// unset), gives a cancel.
				float deltaX = nowX - downX;
				switch (getPageDirectionOf(EpubGLRenderer.this)) {
				case 1:
					if (deltaX > getThresholdAnimationX()) {
						if (mDecidedOperation.direction() == 0) {
							mDecidedOperation.setDirection(1);
						}
						if (mDecidedOperation.direction() == 1) {
							if (lastPosX != NOT_YET_INITIALIZED && (nowX - lastPosX) >= 0.f) {
								if (isLastPage) {
									mDecidedOperation.setAttitude(4);
								} else {
									mDecidedOperation.setAttitude(1);
								}
							} else {
								mDecidedOperation.setAttitude(2);
							}
						} else {
							mDecidedOperation.setAttitude(2);
						}
					} else if (deltaX < -getThresholdAnimationX()) {
						if (mDecidedOperation.direction() == 0) {
							mDecidedOperation.setDirection(2);
						}
						if (mDecidedOperation.direction() == 2) {
							if (lastPosX != NOT_YET_INITIALIZED && (nowX - lastPosX) <= 0.f) {
								if (isFirstPage) {
									mDecidedOperation.setAttitude(3);
								} else {
									mDecidedOperation.setAttitude(1);
								}
							} else {
								mDecidedOperation.setAttitude(2);
							}
						} else {
							mDecidedOperation.setAttitude(2);
						}
					} else {
						mDecidedOperation.setAttitude(2);
					}
					break;
				case 0:
					if (deltaX > getThresholdAnimationX()) {
						if (mDecidedOperation.direction() == 0) {
							mDecidedOperation.setDirection(2);
						}
						if (mDecidedOperation.direction() == 2) {
							if (lastPosX != NOT_YET_INITIALIZED && (nowX - lastPosX) >= 0.f) {
								if (isFirstPage) {
									mDecidedOperation.setAttitude(3);
								} else {
									mDecidedOperation.setAttitude(1);
								}
							} else {
								mDecidedOperation.setAttitude(2);
							}
						} else {
							mDecidedOperation.setAttitude(2);
						}
					} else if (deltaX < -getThresholdAnimationX()) {
						if (mDecidedOperation.direction() == 0) {
							mDecidedOperation.setDirection(1);
						}
						if (mDecidedOperation.direction() == 1) {
							if (lastPosX != NOT_YET_INITIALIZED && (nowX - lastPosX) <= 0.f) {
								if (isLastPage) {
									mDecidedOperation.setAttitude(4);
								} else {
									mDecidedOperation.setAttitude(1);
								}
							} else {
								mDecidedOperation.setAttitude(2);
							}
						} else {
							mDecidedOperation.setAttitude(2);
						}
					} else {
						mDecidedOperation.setAttitude(2);
					}
					break;
				case -1:
					mDecidedOperation.setAttitude(2);
					break;
				}
			}

			lastPosX = nowX;
			mNow[0] = nowX; mNow[1] = nowY;
			mDown[0] = downX; mDown[1] = downY;
		}

		@Override
		public void prepare() {
			super.prepare();
			if (mbAnimation) {
		        long duration = getTickOf(EpubGLRenderer.this) - mStartTick;
		        bCompleted = mPositionInterpolator.getPosition(duration, mCallback);
			}
		}

		public AnimationState(Context context) {
			mPositionInterpolator = AccDecPositionInterpolator.newInstance(context);
			mNow = new float[2];
			mDown = new float[2];
		}
		private float lastPosX;
		/**
		 * Sentinel meaning no scroll has been seen yet since enter(). It lies far outside the
		 * clamped ±1 range.
		 */
		private final float NOT_YET_INITIALIZED = 9999.9f;
		private boolean mbAnimation = false;
		private float mGoalPos;
		private IPageRenderer.IAnimationListener mAnimationListener;
		private float[] mDown;
		private float[] mNow;
		private IPositionInterpolator mPositionInterpolator;
		IPositionInterpolator.IResult mCallback = new IPositionInterpolator.IResult() {
			@Override
			public void onPosition(float x, float y) {
				// The interpolator works in offsets from the touch-down point, so the down point
				// is added back to get an absolute position.
				mNow[0] = x + mDown[0];
				mNow[1] = y + mDown[1];
			}

		};
		private boolean	bCompleted = false;
	}	// of AnimationState

	public class ZoomState extends SimpleState {
		@Override
		public void draw() {
			super.draw();
			IPageData pdata = mPageData[kCurTex];
			if (pdata == null)
				return;
			((PageTexture)mPageTextures[kCurTex]).setPageData(pdata);
			((PageTexture)mPageTextures[kCurTex]).updateTexture(mBookmarkSize, mDensity);
			mVBOFull.applyTexCoord();
			drawTextureOf(EpubGLRenderer.this, mVBOFull, mPageTextures[kCurTex]);
		}

		@Override
		public void leave() {
			mVBOFull.setScaleFactor(null);
		}

		public void set(ZoomScaleFactor vScaleFactor) {
			mVBOFull.setScaleFactor(vScaleFactor);
		}
	}	// of ZoomState

	private CompletedState mCompletedState;
	public static CompletedState getCompletedState(EpubGLRenderer __this) {
		return __this.mCompletedState;
	}

	public static RenderStateManager getStateManager(EpubGLRenderer __this) {
		return __this.mStateManager;
	}
	private RenderStateManager mStateManager;

	private SetupState mSetupState;

	public static AnimationState getAnimationState(EpubGLRenderer __this) {
		return __this.mAnimationState;
	}
	private AnimationState mAnimationState;
	private InitializedState mInitializedState;

	private GLDrawTexture getDrawTexture() {
		return mGLDrawTexture;
	}

	private void initShader() {
		mGLDrawTexture = GLDrawTexture.newInstance();
	}

	private IRendererFunction getPeelRenderer() {
		return mPeelRenderer;
	}

	private IRendererFunction getSlideRenderer() {
		return mSlideRenderer;
	}

	private void drawStill() {
		IPageData pdata = mPageData[kCurTex];
		if (pdata != null) {
			((PageTexture)mPageTextures[kCurTex]).setPageData(pdata);
			((PageTexture)mPageTextures[kCurTex]).updateTexture(mBookmarkSize, mDensity);
			mVBOFull.applyTexCoord();
			drawTexture(mVBOFull, mPageTextures[kCurTex], 0.f, 0.f);
		}
	}

	/**
	 * The PV matrix is only a translation by (originX, originY); mPV is not used on this path. The
	 * vertex layout is stride floats per vertex: position at byte 0, texcoord at byte 12, diffuse
	 * at byte 20. So position is 3 floats and texcoord is 2.
	 */
	private void drawTexture(IScaledVBO vbo, IPageTexture texture, float originX, float originY) {
		// translation to the origin, column-major
		float []matrix = {1.f, 0.f, 0.f, 0.f,
						  0.f, 1.f, 0.f, 0.f,
						  0.f, 0.f, 1.f, 0.f,
						  originX, originY, 0.f, 1.f };
		FloatBuffer matPV = FloatBufferUtil.createFloatBuffer(matrix);

		vbo.bind();
		getDrawTexture().useProgram();
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTexId());
		getDrawTexture().set_uTex(0);
		getDrawTexture().set_uPVMatrix(matPV);
		getDrawTexture().set_aPosition(vbo.stride()*SIZE_OF_FLOAT, 0);
		getDrawTexture().set_aTexCoord(vbo.stride()*SIZE_OF_FLOAT, 12);
		getDrawTexture().set_aDiffuse(vbo.stride()*SIZE_OF_FLOAT, 20);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vbo.counts());
		getDrawTexture().release();
		vbo.unbind();
	}

	private void initTextures() {
		// Two GL texture names are made for the left and right dog-ear bitmaps, which all four
		// page textures share. This needs a current GL context, so it runs from onSurfaceCreated.
		int []texId = {-1, -1};
		GLES20.glGenTextures(2, texId, 0);
		GlTexture bookmarkLeft = GlTexture.create(texId[0], BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_dogear_left));
		GlTexture bookmarkRight = GlTexture.create(texId[1], BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_dogear_right));
		mPageTextures = new IPageTexture[4];
		for (int i = 0; i < mPageTextures.length; i++) {
			mPageTextures[i] = PageTexture.newInstance(bookmarkLeft, bookmarkRight);
		}
	}

	private void initVBO() {
		mVBOFull = ScaledVBO.newInstance();
	}

	private boolean isSameSize(RectF rect1, RectF rect2) {
		if (rect1 == null || rect2 == null)
			return false;
		float w1 = rect1.left - rect1.right;
		float h1 = rect1.top - rect1.bottom;
		float w2 = rect2.left - rect2.right;
		float h2 = rect2.top - rect2.bottom;
		// Widths and heights are compared with a tolerance of 5 units: squared differences up to
		// 25 count as equal. The values are left-right and top-bottom, so they are negative for
		// normal rects, but the signs cancel in the difference. A null rect never matches.
		if ((w1 - w2) * (w1 - w2) <= 25.f) {
			if ((h1 - h2) * (h1 - h2) <= 25.f) {
				return true;
			}
		}
		return false;
	}

	public static void setPeelPrev(EpubGLRenderer __this, boolean flag) {
		__this.bPeelPrev = flag;
	}
	public static void setPeelNext(EpubGLRenderer __this, boolean flag) {
		__this.bPeelNext = flag;
	}

	private IDrawingContext getDrawingContext() {
		return mDrawingContext;
	}
	private IDrawingContext mDrawingContext = new IDrawingContext() {
		@Override
		public float getBookmarkSize() {
			return mBookmarkSize;
		}
		@Override
		public float getDensity() {
			return mDensity;
		}
		@Override
		public IPageData[] getPageData() {
			return mPageData;
		}
		@Override
		public int getPageDirection() {
			return mInfo.getBookDirection();
		}
		@Override
		public IPageTexture[] getPageTextures() {
			return mPageTextures;
		}
		@Override
		public float[] getPvMatrix() {
			return mPV;
		}
	};
	public static long getStartTick(EpubGLRenderer __this) {
		return __this.mStartTick;
	}
	private float getThresholdAnimationX() {
		return mThresholdAnimationX;
	}
	public static IScaledVBO getVBOFull(EpubGLRenderer __this) {
		return __this.mVBOFull;
	}

	private void setSurfaceSize(int w, int h) {
		if (mPeelRenderer != null) {
			mPeelRenderer.setup(w, h);
		}
		if (mSlideRenderer != null) {
			mSlideRenderer.setup(w, h);
		}
		setupVBO(w, h);
		setupProjectionMatrix();
		mBookmarkSize = calcBookmarkSize((float)w, (float)h);
	}

	/** setup shader matrices
	 *
	 */
	private void setupProjectionMatrix() {
		float []mat = {0.f, 0.f, 0.f, 0.f,
				   0.f, 0.f, 0.f, 0.f,
				   0.f, 0.f, 0.f, 0.f,
				   0.f, 0.f, 0.f, 0.f};
		// Orthographic box of -1..1 in x and y, viewed from z=2 looking toward -z. Page quads at
		// z=0 fall inside the 0.2..10 depth range.
		Matrix.orthoM(mat, 0, -1.f, 1.f, -1.f, 1.f, 0.2f, 10.f);	// view volume matrix
		float [] mat2 = {0.f, 0.f, 0.f, 0.f,
				   	 	 0.f, 0.f, 0.f, 0.f,
				   	 	 0.f, 0.f, 0.f, 0.f,
				   	 	 0.f, 0.f, 0.f, 0.f};
		Matrix.setLookAtM(mat2, 0, mCamera[0], mCamera[1], mCamera[2],
				                   mCamera[3], mCamera[4], mCamera[5],
				                   mCamera[6], mCamera[7], mCamera[8]);
		Matrix.multiplyMM(mPV, 0, mat, 0, mat2, 0);										// projection matrix
	}

	private void setupVBO(final int width, final int height) {
		// After a resize every page texture is reset, so each one is rebuilt at the new size on
		// its next draw.
		for (IPageTexture texture : mPageTextures) {
			texture.reset();
		}
		mVBOFull.setup(width, height);
	}


	private Operation mDecidedOperation;

	private int mAnimationType;
	private Context mContext;
	private IPageRendererInfo mInfo;
	private boolean bPeelPrev = false, bPeelNext = false;
	public static boolean isPeelPrev(EpubGLRenderer __this) {
		return __this.bPeelPrev;
	}
	public static boolean isPeelNext(EpubGLRenderer __this) {
		return __this.bPeelNext;
	}
	/**
	 * Dog-ear size is 8% of the shorter surface side, but never less than 96. For example,
	 * 1080x1920 gives 86.4, which becomes 96; 1600x2560 gives 128.
	 */
	private float calcBookmarkSize(float width, float height) {
		float ret = 1;
		if (width > height)
			ret = height;
		else
			ret = width;
		ret = ret * 0.08f;
		if (ret < minBookmarkSize)
			ret = minBookmarkSize;
		return ret;
	}

	public EpubGLRenderer(Context context, IPageRendererInfo pageInfo) {
		mContext = context;
		mInfo = pageInfo;
		mPageData = new IPageData[3];
		mInitializedState = new InitializedState();
		mSetupState = new SetupState();
		mAnimationState = new AnimationState(mContext);
		mCompletedState = new CompletedState();
		mZoomState = new ZoomState();
		mStateManager = new RenderStateManager();
		// init and applySetState make InitializedState current at once, so getCurrentState() is
		// never null before the first frame.
		mStateManager.init(mInitializedState);
		mStateManager.applySetState();

		mDensity = context.getResources().getDisplayMetrics().density;
		mDecidedOperation = new Operation();
	}

	private ZoomState mZoomState;
	@Override
	public void applyZoomScaleFactor(ZoomScaleFactor vScaleFactor, IPageRenderer.IScaleLambda lambdaSelect) {
		// A null factor leaves zoom only if zoom is active, redrawing the current page through
		// CompletedState. Any non-null factor enters zoom.
		if (vScaleFactor == null) {
			if (mStateManager.getCurrentState() instanceof ZoomState) {
				// reset to equal mScalefactor
				mCompletedState.setupTexture(mPageData[kCurTex]);
				mStateManager.setState(mCompletedState);
			}
		} else {
			mZoomState.set(vScaleFactor);
			mStateManager.setState(mZoomState);
			if (lambdaSelect != null) {
				lambdaSelect.onCompleted(vScaleFactor);
			}
		}
	}

	@Override
	public void autoTurn(int desiredAttentionOfCompleted) {
		if (mPeelRenderer != null) {
			mPeelRenderer.reset();
		}
		mStateManager.getCurrentState().autoTurn(desiredAttentionOfCompleted);
	}

	private IRenderingControl callbackAfterNextRendering = null;
	@Override
	public void callAfterNextRendering(IRenderingControl callback) {
		callbackAfterNextRendering = callback;
	}

	private boolean bRequestScreenShot = false;
	private ICaptureScreenCallback mCaptureScreenCallback;
	private Bitmap screenShotBitmap;

	@Override
	public void captureScreen(GLSurfaceView glview, ICaptureScreenCallback callback) {
		// Only one capture can be pending at a time. A second request while one is outstanding is
		// answered at once with failure (false, null) and does not replace the first callback.
		if (mCaptureScreenCallback == null) {
			mCaptureScreenCallback = callback;
			bRequestScreenShot = true;
			glview.requestRender();
		} else {
			if (callback != null) {
				callback.onCompleted(false, null);
			}
		}
	}

	@Override
	public void executeAnimation(IPageRenderer.IAnimationListener listener) {
		mStateManager.getCurrentState().executeAnimation(listener);
	}

	@Override
	public boolean isEffective(float deltaX, float deltaY, float nowX, float nowY) {
		// Compares squared values to avoid a square root. The movement counts only when
		// |nowX-deltaX| exceeds the threshold of 0.01.
		float plain_of_threshold = getThresholdAnimationX() * getThresholdAnimationX();
		float plain_of_nowX = (nowX-deltaX) * (nowX-deltaX);

		return (plain_of_nowX > plain_of_threshold);
	}

	@Override
	public boolean isReady() {
		boolean isReady = true;
		IRenderState currentState = mStateManager.getCurrentState();
		if (currentState instanceof AnimationState) {
			boolean isAnimate = ((AnimationState)currentState).isAnimate();
			isReady = !isAnimate;
		}
		return isReady;
	}


	@Override
	public void onDown(float x, float y) {
		if (mPeelRenderer != null) {
			mPeelRenderer.reset();
		}
	}

	public static void drawStillOf(EpubGLRenderer __this) {
		__this.drawStill();
	}
	public static void drawTextureOf(EpubGLRenderer __this, IScaledVBO vbo, IPageTexture texture) {
		__this.drawTexture(vbo, texture, 0.f, 0.f);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// Pending state changes are applied first, so prepare() and draw() run on the same state.
		// prepare() must come before draw() because it advances the animation position that draw()
		// reads.
		mStateManager.applySetState();
		mStateManager.getCurrentState().prepare();
		mStateManager.getCurrentState().draw();

		if (callbackAfterNextRendering != null) {
			// The after-render callback is held back during zoom and while a page animation is
			// running. It fires once and is then cleared.
			if (!(mStateManager.getCurrentState() instanceof ZoomState)) {
				if (isReady()) {
					callbackAfterNextRendering.onCompleted();;
					callbackAfterNextRendering = null;
				}
			}
		}
		if (bRequestScreenShot) {
			// Screenshot path: reads the whole surface as RGBA bytes, views them as native-order
			// ints, then writes them into an RGB_565 bitmap. The sizes come from the last
			// onSurfaceChanged; before that both are 0 and the buffers are empty.
			int bitmapBuffer[] = new int[surfaceWidth * surfaceHeight];

			ByteBuffer buffer=ByteBuffer.allocateDirect(surfaceWidth * surfaceHeight * 4);
			buffer.order(ByteOrder.nativeOrder());
			gl.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

			IntBuffer ib = buffer.asIntBuffer();
			ib.get(bitmapBuffer);

			// glReadPixels returns rows bottom-up, so setPixels starts at the last row (offset
			// w*h-w) with a negative stride (-w) to store them top-down. For a 4x3 surface the
			// offset is 8 and the stride is -4.
			Bitmap bitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.RGB_565);
			// rows are flipped vertically while copying
			bitmap.setPixels(bitmapBuffer, surfaceWidth*surfaceHeight-surfaceWidth, -surfaceWidth, 0, 0, surfaceWidth, surfaceHeight);

			short sBuffer[] = new short[surfaceWidth * surfaceHeight];
			ShortBuffer sb = ShortBuffer.wrap(sBuffer);
			bitmap.copyPixelsToBuffer(sb);

			// swap the red and blue fields of each RGB565 pixel
			for (int i = 0; i != surfaceWidth*surfaceHeight; i++) {
				// Only bits 0-4 and 11-15 move and the green bits 5-10 stay. 0xF800 (red in the
				// high field) becomes 0x001F. The right shift of an int-promoted short
				// sign-extends, and the 0xf800 mask is applied before the shift, so no stray bits
				// leak in.
				short v = sBuffer[i];
				sBuffer[i] = (short) (((v&0x1f) << 11) | (v&0x07e0) | ((v&0xf800) >> 11));
			}
			sb.rewind();

			bitmap.copyPixelsFromBuffer(sb);

			// Only the latest screenshot is kept alive. The previous one is recycled here, so a
			// caller must not keep using an earlier bitmap after requesting another capture.
			if (screenShotBitmap != null && !screenShotBitmap.isRecycled()) {
				screenShotBitmap.recycle();
			}
			screenShotBitmap = bitmap;
			bRequestScreenShot = false;
			if (mCaptureScreenCallback != null) {
				mCaptureScreenCallback.onCompleted(true, bitmap);
				mCaptureScreenCallback = null;
			}
		}

		checkFrameRate(30.f);
	}

	private void checkFrameRate(float framePerSecond) {
		long now = getTick();
		long threshold = (long) (1000.f/framePerSecond);
		// Frame pacing: sleeps for whatever remains of a 1000/fps ms budget since the previous
		// frame. At 30 fps the budget is 33 ms, so if 20 ms have passed, the sleep is 13 ms.
		// lastTick stores the time before the sleep, so the sleep itself counts toward the next
		// frame's budget.
		long delta = threshold - (now - lastTick);
		if (delta > 0) {
	        try {
	            Thread.sleep(delta, 0);
	        } catch (InterruptedException ie) {
	        	LogHolder.log(new Object[0]);
	        }
		}
		lastTick = now;
	}

	private int getAnimationType() {
		return mAnimationType;
	}

	private int getPageDirection() {
		return mInfo.getBookDirection();
	}

	public static int getPageDirectionOf(EpubGLRenderer __this) {
		return __this.getPageDirection();
	}

	@Override
	public void onFling(float downX, float downY, float nowX, float nowY,
			float velocityX, float velocityY) {
        mStateManager.getCurrentState().onFling(downX, downY, nowX, nowY, velocityX, velocityY);
	}

	@Override
	public void onScale(ZoomScaleFactor factor) {
		// step2
		mZoomState.set(factor);
	}

	/**
	 * setState goes before set, but the change of state only takes effect at the next frame's
	 * applySetState.
	 */
	@Override
	public void onScaleBegin(ZoomScaleFactor factor) {
		// step1
		mStateManager.setState(mZoomState);
		mZoomState.set(factor);
	}

	@Override
	public void onScaleEnd(ZoomScaleFactor factor) {
		// step3
		// stay on the state of ZoomState
	}

	@Override
	public void onScroll(float downX, float downY, float nowX, float nowY) {
        mStateManager.getCurrentState().onScroll(downX, downY, nowX, nowY);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		LogHolder.log(new Object[]{width, height});
		GLES20.glViewport(0, 0, width, height);

		surfaceWidth = width;
		surfaceHeight = height;

		setSurfaceSize(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		initVBO();
		initTextures();
		initShader();
		mPeelRenderer = EpubGLPeelRenderer.newInstance();
		mSlideRenderer = EpubGLSlideRenderer.newInstance();
	}

	@Override
	public void setPageData(IPageData prev, IPageData cur, IPageData next, int animationType) {
		LogHolder.log(new Object[0]);
		mAnimationType = animationType;
		mPageData[kPrevTex] = prev;
		mPageData[kCurTex] = cur;
		mPageData[kNextTex] = next;
		setPeelPrev(this, false);
		setPeelNext(this, false);
		// Peel flags are reset to false first, so any animation type other than 3 never peels.
		if (animationType == 3) {
			canPeel(new PeelCheckCallback() {
				@Override
				public void result(boolean isPeelPrev, boolean isPeelNext) {
					setPeelPrev(EpubGLRenderer.this, isPeelPrev);
					setPeelNext(EpubGLRenderer.this, isPeelNext);
				}

			});
		}
		// Entering SetupState resets the decided operation and immediately switches to
		// AnimationState. New page data therefore always starts from an unsettled, cancelled
		// operation.
		mStateManager.setState(mSetupState);
	}

	/**
	 * Peeling toward a neighbour is allowed only if that page has the same view type as the
	 * current one and the facing viewports match in size. For view type 0 the centre viewports are
	 * compared. Otherwise the touching edges are compared, and which edge that is depends on the
	 * book direction (0 or 1). The callback always runs exactly once, with false/false when there
	 * is no current page info.
	 */
	private void canPeel(final PeelCheckCallback callback) {
		class CheckPeel {
			boolean isPeelPrev = false;
			boolean isPeelNext = false;
		};
		final CheckPeel peel = new CheckPeel();
		IPageData curPD = mPageData[kCurTex];
		IEpubPageInfo curInfo = evaluatePageData(curPD);
		if (curInfo == null) {
			callback.result(peel.isPeelPrev, peel.isPeelNext);
			return;
		}
		IPageData prevPD = mPageData[kPrevTex];
		IEpubPageInfo prevInfo = evaluatePageData(prevPD);
		IPageData nextPD = mPageData[kNextTex];
		IEpubPageInfo nextInfo = evaluatePageData(nextPD);
		switch(getPageDirectionOf(EpubGLRenderer.this)) {
		case 0:
			if (prevInfo != null && curInfo.getViewType() == prevInfo.getViewType()) {
				if (curInfo.getViewType() == 0) {
					peel.isPeelPrev = isSameSize(curInfo.getViewport().getCenterViewport(), prevInfo.getViewport().getCenterViewport());
				} else {
					peel.isPeelPrev = isSameSize(curInfo.getViewport().getLeftViewport(), prevInfo.getViewport().getRightViewport());
				}
			}
			if (nextInfo != null && curInfo.getViewType() == nextInfo.getViewType()) {
				if (curInfo.getViewType() == 0) {
					peel.isPeelNext = isSameSize(curInfo.getViewport().getCenterViewport(), nextInfo.getViewport().getCenterViewport());
				} else {
					peel.isPeelNext = isSameSize(curInfo.getViewport().getRightViewport(), nextInfo.getViewport().getLeftViewport());
				}
			}
			break;
		case 1:
			if (prevInfo != null && curInfo.getViewType() == prevInfo.getViewType()) {
				if (curInfo.getViewType() == 0) {
					peel.isPeelPrev = isSameSize(curInfo.getViewport().getCenterViewport(), prevInfo.getViewport().getCenterViewport());
				} else {
					peel.isPeelPrev = isSameSize(curInfo.getViewport().getRightViewport(), prevInfo.getViewport().getLeftViewport());
				}
			}
			if (nextInfo != null && curInfo.getViewType() == nextInfo.getViewType()) {
				if (curInfo.getViewType() == 0) {
					peel.isPeelNext = isSameSize(curInfo.getViewport().getCenterViewport(), nextInfo.getViewport().getCenterViewport());
				} else {
					peel.isPeelNext = isSameSize(curInfo.getViewport().getLeftViewport(), nextInfo.getViewport().getRightViewport());
				}
			}
			break;
		}
		callback.result(peel.isPeelPrev, peel.isPeelNext);
	}

}
