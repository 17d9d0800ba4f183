package com.draratro.drbd.epubreader2;

import android.graphics.Bitmap;

/**
 * Draws the page images and animates page turns, drags and zoom over the page view.
 */
public interface IPageRenderer {

    /**
     * How a turn ended: attitude is the kind of result, direction the way it went.
     */
    interface IOperation {
        int attitude();

        int direction();
    }

    interface IAnimationListener {
        void onCompleted(IOperation operation);
    }

    interface IScaleLambda {
        void onCompleted(ZoomScaleFactor factor);
    }

    interface ICaptureScreenCallback {
        void onCompleted(boolean success, Bitmap bitmap);
    }

    /**
     * onScaleApplied hears the factor once the renderer has applied it.
     */
    void applyZoomScaleFactor(ZoomScaleFactor zsf, IScaleLambda onScaleApplied);

    void autoTurn(int direction);

    /**
     * success tells whether bitmap holds the captured screen.
     */
    void captureScreen(ICaptureScreenCallback callback);

    /**
     * down opens a drag that scroll and fling then go on with.
     */
    void down(float x, float y);

    void executeAnimation(IAnimationListener listener);

    void fling(float x0, float y0, float x1, float y1, float vx, float vy);

    void forceUpdateTexture();

    void initialize(IEpubView2 epubView, int direction);

    boolean isEffective(float x0, float y0, float x1, float y1);

    boolean isReady();

    void onScale(ZoomScaleFactor zsf);

    /**
     * onScaleBegin, onScale and onScaleEnd follow one pinch in that order.
     */
    void onScaleBegin(ZoomScaleFactor zsf);

    void onScaleEnd(ZoomScaleFactor zsf);

    void popAfterNextRendering(boolean stopRendering);

    void scroll(float x0, float y0, float dx, float dy);

    void setCurrentPageIndex(int index, boolean bAutoTurn, int turnDir);

    void startRendering();

    void stopRendering();
}
