/*
 * Spread renderer contract: it exposes six page VBOs, textures and a matrix array, finds the
 * spreads next to a given one, and shares the programs, dog-ear resources and link color.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import com.draratro.drbd.epubreader2.sview2.IDogEarVBO;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.gl.TextureSource;

public interface ISv2SpreadRenderer extends ISv2Renderer {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ShiftDirection {
    }
    public static final int kShiftLeft = 0;
    public static final int kShiftRight = 1;
    public static final int kShiftCancel = 2;

    /**
     * kLL to kCR (0 to 3) plus kRL and kRR (4, 5) give six indices into vbo(), matching
     * kVboCounts.
     */
    int kLL = 0;
    int kLR = 1;
    int kCL = 2;
    int kCR = 3;
    int kVboCounts = 6;

    int kRL = 4;
    int kRR = 5;

    /**
     * 16-float slots: identity 0, drawing 16, drawing work 32, scaling 48, scaling work 64,
     * drawing invert 80, boundary work 96, left 112, center 128, right 144, ending at 160 =
     * kMatrixCounts * 16. kBoundaryWork and kLeftMatrix differ from ISv2SingleRenderer's values,
     * so matrix offsets cannot be shared between the two.
     */
    int kDrawingMatrix = 1 * 16;
    int kScalingMatrix = 3 * 16;
    int kLeftMatrix = 7 * 16;
    int kCenterMatrix = kLeftMatrix + (1 * 16);
    int kRightMatrix = kLeftMatrix + (2 * 16);
    int kIdentityMatrix = 0;
    int kMatrixCounts = 10;

    int kScalingWork = 4 * 16;
    int kDrawingWork = 2 * 16;
    int kDrawingInvert = 5 * 16;
    int kBoundaryWork = 6 * 16;

    TextureSource[] texture();
    float[] matrix();
    void checkBoundary(float x, float y);

    IPageVBO[] vbo();

    ISpreadPage leftPage(ISpreadPage page);
    ISpreadPage rightPage(ISpreadPage page);

    IAreaVBO areaVBO();

    boolean checkAppFlags(int renderFlags);
    void cleanUpPageData(int pageKey);

    IDrawUtils drawUtils();

    IDrawPageTextureProgram getDrawPageTextureProgram();
    IDrawWhitePageProgram getDrawWhitePageProgram();
    IDrawTapAreaProgram getDrawTapAreaProgram();
    IDrawDogEarProgram getDrawDogEarProgram();
    IDogEarVBO getDogEarVBO();
    TextureSource getLeftDogEarTexture();
    TextureSource getRightDogEarTexture();
    float[] getLinkColor();

    @Override
    void initGLResources();
    @Override
    void releaseGLResources();

}
