/*
 * Common contract for each page transition renderer. initGLResources and releaseGLResources create
 * and free GL resources, gestures arrive as on* calls, and draw renders the frame. It also shares
 * the tap and dog-ear area colors and a default duration.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ISv2Renderer {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Direction {
    }
    /**
     * Same numbers as IRootRenderer's direction constants.
     */
    public static final int kPositionForward = 0;
    public static final int kPositionBackward = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface PageTransitionDirection {
    }
    /**
     * Values returned by getPageTransitionDirection.
     */
    public static final int kGotoUnsettle = 0;
    public static final int kGotoLeft = 1;
    public static final int kGotoRight = 2;

    int kDefaultDuration = 300;

    int getPageTransitionDirection();
    int getContentDirection();
    float getScaleFactor();
    float getViewportWidth();
    float getViewportHeight();
    float getScreenWidth();
    float getScreenHeight();
    void initGLResources();
    void releaseGLResources();

    void resetZoomAndScroll();

    void setUpdateDataFlag();
    void nextPosition(int direction);

    boolean onDown(float x, float y);
    boolean onScroll(float distanceX, float distanceY);
    boolean onScrollUp(float x, float y);
    /**
     * Distances come first here, the reverse of IRootRenderer.onFling, which takes velocities
     * first.
     */
    boolean onFling(float distanceX, float distanceY, float velocityX, float velocityY);

    boolean onScaleBegin(float x, float y, float scaleFactor);
    boolean onScale(float x, float y, float scaleFactor);
    /**
     * Returns boolean here, while IRootRenderer.onScaleEnd returns void.
     */
    boolean onScaleEnd(float x, float y, float scaleFactor);

    boolean onTap(float x, float y, ISv2Area.ITapCallback callback);
    boolean onDoubleTap(float x, float y);

    void draw();

    boolean isShownPage(ISv2PageData pageData);
    IEpubPageInfo makeEpubPageInfo(ISv2PageData pageData);

    /**
     * Each color is four floats; the two colors differ only in the second component, 0.0 versus
     * 0.2.
     */
    float[] kTapAreaColor = {
            0.0f, 0.0f, 1.0f, 0.2f,
    };
    float[] kDogEarAreaColor = {
            0.0f, 0.2f, 1.0f, 0.2f,
    };

}
