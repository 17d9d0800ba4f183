/*
 * Single-page renderer with left, center and right page slots, each having vertex data, a render
 * target and a texture, plus one shared matrix array.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.gl.RenderTarget;
import app.gl.TextureSource;

interface ISv2SingleRenderer extends ISv2Renderer {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ShiftDirection {
    }
    public static final int kShiftLeft = 0;
    public static final int kShiftRight = 1;
    public static final int kShiftCancel = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface PageIndex {
    }
    public static final int kLeftPage = 0;
    public static final int kCenterPage = 1;
    public static final int kRightPage = 2;
    public static final int kPageCounts = 3;

    /**
     * Offsets into matrix(), in 16-float slots: identity 0, drawing 16, drawing work 32, scaling
     * 48, scaling work 64, drawing invert 80. kLeftMatrix is 3*2*16 = 96, so left, center and
     * right sit at 96, 112 and 128, and kBoundaryWork sits at 144. That fills kMatrixCounts, 10
     * slots of 160 floats.
     */
    int kIdentityMatrix = 0;
    int kDrawingMatrix = 1 * 16;
    int kScalingMatrix = 3 * 16;
    int kLeftMatrix = kPageCounts * 2 * 16;
    int kCenterMatrix = kLeftMatrix + (1 * 16);
    int kRightMatrix = kLeftMatrix + (2 * 16);

    int kMatrixCounts = 10;

    int kScalingWork = 4 * 16;
    int kDrawingWork = 2 * 16;
    int kDrawingInvert = 5 * 16;
    int kBoundaryWork = 9 * 16;

    IPageVBO pageVbo(int pageIndex);
    RenderTarget pageFbo(int pageIndex);
    TextureSource texture(int pageIndex);
    IAreaVBO areaVbo();
    IRootRenderer rootRenderer();
    float[] matrix();

    Context getContext();
}
