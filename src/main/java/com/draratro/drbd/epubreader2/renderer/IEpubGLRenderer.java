/*
 * Contract between the page view and its GL renderer. It takes page data for the previous, current
 * and next pages and handles touch down, scroll and fling. It also covers automatic turns,
 * animation, and pinch zoom in begin, scale and end steps. Screen capture reports through a
 * callback.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.draratro.drbd.epubreader2.IPageData;
import com.draratro.drbd.epubreader2.IPageRenderer;
import com.draratro.drbd.epubreader2.ZoomScaleFactor;

interface IEpubGLRenderer {
	public abstract boolean isReady();
	public abstract void setPageData(IPageData prev,IPageData current,IPageData next,int bookDirection);
	public abstract void onScroll(float x0,float y0,float x1,float y1);
	public abstract void onDown(float x,float y);
	public abstract void onFling(float x0,float y0,float x1,float y1,float vx,float vy);
	public abstract boolean isEffective(float x,float y,float velocityX,float velocityY);
	public abstract void autoTurn(int direction);
	public abstract void executeAnimation(IPageRenderer.IAnimationListener listener);
	public abstract void applyZoomScaleFactor(ZoomScaleFactor scaleFactor,IPageRenderer.IScaleLambda scaleLambda);
	public abstract void onScale(ZoomScaleFactor scaleFactor);
	public abstract void onScaleBegin(ZoomScaleFactor scaleFactor);
	public abstract void onScaleEnd(ZoomScaleFactor scaleFactor);
	public abstract void callAfterNextRendering(IRenderingControl lambda);
	public abstract void captureScreen(GLSurfaceView glsv,ICaptureScreenCallback callback);

	public static interface IRenderingControl {
		public void onCompleted();
	}

	/**
	 * Capture reports a success flag together with the bitmap, so callers should check the flag
	 * before using the bitmap.
	 */
	public interface ICaptureScreenCallback {
		public void onCompleted(boolean success,Bitmap bitmap);
	}
}
