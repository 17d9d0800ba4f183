/*
 * A GLSurfaceView that hands page turning, zooming, screen capture and page data to an
 * EpubGLRenderer, which does the GL drawing. Touch and scale gestures switch the view to
 * continuous rendering. stopRendering asks the renderer to return to render-on-demand only after
 * its next frame, so the final state still gets drawn. Over the GL surface, onDraw paints a debug
 * overlay of the zoom pivot and last point when the application's flags enable it. initialize must
 * run before setCurrentPageIndex can supply real page data.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.draratro.drbd.epubreader2.IEpubView2;
import com.draratro.drbd.epubreader2.IPageData;
import com.draratro.drbd.epubreader2.IPageRenderer;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.epubreader2.ZoomScaleFactor;

import logging.Logger2;

public class EpubGLRendererView extends GLSurfaceView
        implements IPageRenderer, IPageRendererInfo
{
    private EpubGLRenderer mPageRenderer;
    private ZoomScaleFactor mZoomScaleFactor = null;
    private int mBookDirection;
    private ReaderApplication mReaderApplication;
    private IEpubView2 mEpubView;

    private Paint mPaint;

    public EpubGLRendererView(Context context)
    {
        this(context,null);
    }
    public EpubGLRendererView(Context context, AttributeSet attrs)
    {
        super(context,attrs);

        if( context.getApplicationContext() instanceof ReaderApplication) {
            mReaderApplication = (ReaderApplication) context.getApplicationContext();
        }

        // The GL ES 2 version has to be set before setRenderer, which starts the render thread.
        setEGLContextClientVersion(2);
        mPageRenderer = new EpubGLRenderer(context,this);
        setRenderer(mPageRenderer);

        initDraw();
    }


    private void initDraw() {
        // A SurfaceView skips onDraw by default; clearing this flag lets the debug overlay be
        // painted.
        setWillNotDraw(false);
        mPaint = new Paint();
        // This starting colour is replaced in onDraw before each shape is drawn.
        mPaint.setARGB(128,255,0,0);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private boolean isDebugZoom() {
        if( null == mReaderApplication) return false;
        int flags = mReaderApplication.getExtFlags();
        // bit 0x10 enables the zoom debug overlay
        return ((flags & 0x10) != 0 );
    }

    @Override
    public void applyZoomScaleFactor(ZoomScaleFactor zsf, IScaleLambda onScaleApplied) {
        mPageRenderer.applyZoomScaleFactor(zsf, onScaleApplied);
    }

    @Override
    public void autoTurn(int direction)
    {
        mPageRenderer.autoTurn(direction);
    }

    @Override
    public void captureScreen(final ICaptureScreenCallback callback) {
        // Wraps the caller's callback so that a null one is simply ignored.
        mPageRenderer.captureScreen(this, new IEpubGLRenderer.ICaptureScreenCallback() {
            @Override
            public void onCompleted(boolean result, Bitmap bitmap) {
                if( null != callback ) {
                    callback.onCompleted(result,bitmap);
                }
            }
        });
    }

    @Override
    public void down(float x,float y) {
        // Continuous rendering is switched on before the touch reaches the renderer, so the drag
        // animates from its first frame.
        startRendering();
        mPageRenderer.onDown(x,y);
    }

    @Override
    public void executeAnimation(IAnimationListener listener) {
        mPageRenderer.executeAnimation(listener);
    }

    @Override
    public void fling(float x0,float y0,float x1,float y1,float vx,float vy) {

        mPageRenderer.onFling(x0,y0,x1,y1,vx,vy);
    }

    @Override
    public void forceUpdateTexture() {
        requestRender();
    }

    @Override
    public int getBookDirection()
    {
        return mBookDirection;
    }

    @Override
    public void initialize( IEpubView2 epubView, int direction) {
        mBookDirection = direction;
        mEpubView = epubView;
    }

    @Override
    public boolean isEffective(float x0,float y0,float x1,float y1) {

        return mPageRenderer.isEffective(x0,y0,x1,y1);
    }

    @Override
    public boolean isReady() {
        return mPageRenderer.isReady();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( !isDebugZoom() ) return;

        if( mZoomScaleFactor == null ) return;

        // Pivot coordinates run from -1 to 1. For example, a pivot of 0 on a 1080-pixel-wide view
        // lands at x = 540, and -1 lands on the left or top edge.
        float px = (mZoomScaleFactor.getPivotX() + 1.0f) / 2.0f * getWidth();
        float py = (mZoomScaleFactor.getPivotY() + 1.0f) / 2.0f * getHeight();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#8000FF00"));
        // A 20-pixel square on the pivot, then a full-width and a full-height line through it.
        canvas.drawRect(px-10,py-10,px+10,py+10,mPaint);

        mPaint.setColor(Color.parseColor("#8000FF00"));
        canvas.drawLine(0, py, getWidth(), py, mPaint);
        canvas.drawLine(px, 0, px, getHeight() , mPaint);

        float x1 = (mZoomScaleFactor.getLastX() + 1.0f) / 2.0f * getWidth();
        float y1 = (mZoomScaleFactor.getLastY() + 1.0f) / 2.0f * getHeight();
        mPaint.setColor(Color.parseColor("#80FF0000"));
        canvas.drawRect(x1 - 10, y1 - 10, x1 + 10, y1 + 10, mPaint);
    }

    @Override
    public void onScale(ZoomScaleFactor zsf) {
        mPageRenderer.onScale(zsf);
        // Kept only for the overlay; invalidate repaints it separately from the GL frame.
        mZoomScaleFactor = zsf;

        invalidate();
    }

    @Override
    public void onScaleBegin(ZoomScaleFactor zsf) {
        mPageRenderer.onScaleBegin(zsf);
        startRendering();
        mZoomScaleFactor = zsf;

        invalidate();
    }

    @Override
    public void onScaleEnd(ZoomScaleFactor zsf) {
        mPageRenderer.onScaleEnd(zsf);
        stopRendering();
        // Cleared so the overlay disappears on the next repaint.
        mZoomScaleFactor = null;

        invalidate();
    }

    @Override
    public void popAfterNextRendering(boolean stopRendering) {
        mPageRenderer.applyZoomScaleFactor(null,null);
        // Order matters here. stopRendering only registers a callback for after the next frame,
        // and startRendering then makes sure that frame is rendered, after which the mode drops
        // back to render-on-demand.
        if( stopRendering) stopRendering();
        startRendering();
        bringToFront();

        invalidate();
        getParent().requestLayout();

    }

    @Override
    public void scroll(float x0,float y0,float dx,float dy)
    {

        mPageRenderer.onScroll(x0,y0,dx,dy);
    }

    @Override
    public void setCurrentPageIndex(int index,boolean bAutoTurn,int turnDir ) {
        // The neighbour indices come from the epub view; before initialize, all three pages are
        // null.
        IPageData current, next, prev;
        if( null != mEpubView) {
            current = mEpubView.getPageData(index);
            next    = mEpubView.getPageData(mEpubView.calcNextIndex(index));
            prev    = mEpubView.getPageData(mEpubView.calcPrevIndex(index));
        } else {
            current = next = prev = null;
        }
        mPageRenderer.setPageData(prev,current,next,turnDir);

    }

    @Override
    public void startRendering() {
        Logger2.log(new Object[0]);
        Logger2.trace();
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    @Override
    public void stopRendering() {
        Logger2.log(new Object[0]);
        // The mode switch runs from the renderer's callback, once the next frame has been drawn.
        mPageRenderer.callAfterNextRendering(new IEpubGLRenderer.IRenderingControl() {
            @Override
            public void onCompleted() {
                Logger2.log(new Object[0]);
                setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        });
    }
}
