/*
 * Top-level renderer contract. It exposes the shared shader programs, the dog-ear textures and
 * buffer, and the magnify feature, receives touch and scale gestures, and switches page transition
 * effects through selectRenderer. It also reports viewport and screen sizes, frame ticks and the
 * reading position, and it can capture a screenshot through a callback.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.graphics.Bitmap;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.sview2.IDogEarVBO;
import com.draratro.drbd.epubreader2.sview2.IMagnifyFeature;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.ISv2RenderingInfo;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.gl.TextureSource;

public interface IRootRenderer extends ISv2RenderingInfo {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Direction {
    }
    /**
     * These direction values are the same numbers as ISv2Renderer's, so a value from either set
     * can be passed to nextPosition or selectRenderer.
     */
    public static final int kPositionForward = 0;
    public static final int kPositionBackward = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface PageTransitionEffect {
    }
    /**
     * Effect codes for selectRenderer and getPageTransitionEffect; kUnknown (-1) lies outside the
     * valid codes 0 to 5.
     */
    public static final int kUnknown = -1;
    public static final int kSlide = 0;
    public static final int kPeel = 1;
    public static final int kFlip = 2;
    public static final int kFade = 3;
    /**
     * kOmfHorizontal is 5 and kOmfVertical is 4, so the values do not follow declaration order.
     */
    public static final int kOmfHorizontal = 5;
    public static final int kOmfVertical = 4;

    void close();
    int getPageTransitionEffect();
    float[] getLinkColor();
    long getFrameTick();
    float getViewportWidth();
    float getViewportHeight();
    float getScreenWidth();
    float getScreenHeight();
    float getScaleFactor();
    IDogEarVBO getDogEarVBO();
    IDrawTextureProgram getDrawTextureProgram();
    IDrawPageTextureProgram getDrawPageTextureProgram();
    IDrawTapAreaProgram getDrawTapAreaProgram();
    IDrawDogEarProgram getDrawDogEarProgram();
    TextureSource getLeftDogEarTexture();
    TextureSource getRightDogEarTexture();
    IMagnifyFeature getMagnifyFeature();
    boolean isSpreadMode();

    IDrawUtils drawUtils();


    void setUpdateDataFlag();
    void resetZoomAndScroll();

    void nextPosition(int direction);
    float getAbsolutePositionInPercent();

    boolean onDown(float x, float y);
    boolean onScroll(float distanceX, float distanceY);
    boolean onScrollUp(float x, float y);
    /**
     * Velocities come before distances here, while ISv2Renderer.onFling and
     * ISv2SpreadPeelRenderer.onFling take distances first, so code that forwards between them must
     * match arguments by name, not by position.
     */
    boolean onFling(float velocityX, float velocityY, float distanceX, float distanceY);

    boolean onScaleBegin(float focusX, float focusY, float scaleFactor);
    boolean onScale(float focusX, float focusY, float scaleFactor);
    void onScaleEnd(float focusX, float focusY, float scaleFactor);

    boolean onTap(float x, float y, ISv2Area.ITapCallback callback);
    boolean onDoubleTap(float x, float y);

    boolean isReady();

    void callAfterNextRendering(Runnable command);

    void selectRenderer(@PageTransitionEffect int pageTransitionEffect, @Direction int positionDirection);

    long getCurrentTick();
    boolean isShownPage(ISv2PageData pageData);

    IEpubPageInfo makeEpubPageInfo(ISv2PageData pageData);

    @Override
    boolean checkAppFlags(int flags);
    void takeAScreenShot(IScreenShotCallback callback);

    interface IScreenShotCallback {
        void onScreenShot(Bitmap bitmap);
    }
}
