package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.gl.FrameBuffer;
import app.gl.RenderTarget;

/**
 * The peel page turn of the slide renderer. The slide renderer draws the left, current and right
 * pages into its offscreen targets 0, 1 and 2; this draws them on screen as a page being turned
 * over: the neighbour page underneath, the flat part of the current page, and the turned-over part
 * (its back, mirrored and darker) lying on it. The page edge is dragged by the horizontal position
 * x in screen units (the screen is 2 wide): x below 0 turns the page from its right edge and shows
 * the right page, x above 0 from its left edge and shows the left page.
 */
class PeelRenderer implements IPeelRenderer {
    /**
     * Brightness given to the turned-over back of the page, so it reads darker than the flat front
     * drawn at 1.0.
     */
    private static final float kBackSideColor = 0.7f;

    private final IRootRenderer mRootRenderer;
    private final Sv2SlideRenderer mSlideRenderer;
    private final float[] mIdentity = new float[16];
    private ISimpleVBO mVbo;
    private int mDirection;
    private float mX;

    public PeelRenderer(Context context, IRootRenderer rootRenderer, Sv2SlideRenderer slideRenderer) {
        mRootRenderer = rootRenderer;
        mSlideRenderer = slideRenderer;
        Matrix.setIdentityM(mIdentity, 0);
    }

    @Override
    public void setDirection(int direction) {
        mDirection = direction;
    }

    @Override
    public void onDown() {
        mX = 0.0f;
    }

    /** The drag so far, as a fraction of the view; the page edge follows it. */
    @Override
    public boolean onScroll(float distanceX, float distanceY) {
        // Each scroll replaces mX rather than adding to it, so distanceX must be the whole drag
        // since onDown.
        mX = mRootRenderer.getViewportWidth() * distanceX;
        return true;
    }

    /** The animated position of the page; the page edge follows it. */
    @Override
    public void onScrollAbs(float x, float y, float startX, float startY, float goalX, float goalY) {
        mX = x;
    }

    @Override
    public void reset() {
        mX = 0.0f;
        mDirection = IPeelPositionInterpolator.kCancel;
    }

    /**
     * canPeelLeft and canPeelRight tell whether the left and the right page may be shown; without
     * the one needed the current page just slides.
     */
    @Override
    public void draw(boolean canPeelLeft, boolean canPeelRight) {
        if (mVbo == null) {
            mVbo = SimpleVBO.newInstance();
        }
        // Clamped to the full screen width of 2, so the fold never passes the far edge. For
        // example, mX = -0.5 gives d = 0.5 and fold = 0.75.
        float d = Math.min(Math.abs(mX), 2.0f);
        if (mX < 0.0f && canPeelRight) {
            // The moved edge sits at 1 - d and the fold halfway between it and the right edge.
            // Screen x maps to texture column (x + 1) / 2.
            float fold = 1.0f - d / 2.0f;
            // The quads go back to front: the neighbour page first, then the flat part, then the
            // back lying over both.
            drawQuad(2, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f);
            drawQuad(1, -1.0f, fold, 0.0f, (fold + 1.0f) / 2.0f, 1.0f);
            // Screen 1 - d..fold takes columns 1..(fold + 1) / 2, so the turned part appears
            // mirrored.
            drawQuad(1, 1.0f - d, fold, 1.0f, (fold + 1.0f) / 2.0f, kBackSideColor);
        } else if (mX > 0.0f && canPeelLeft) {
            float fold = -1.0f + d / 2.0f;
            drawQuad(0, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f);
            drawQuad(1, fold, 1.0f, (fold + 1.0f) / 2.0f, 1.0f, 1.0f);
            drawQuad(1, fold, -1.0f + d, (fold + 1.0f) / 2.0f, 0.0f, kBackSideColor);
        } else {
            // With no neighbour on the dragged side, the whole current page only shifts by mX.
            drawQuad(1, -1.0f + mX, 1.0f + mX, 0.0f, 1.0f, 1.0f);
        }
    }

    /**
     * Draws the part of page target index between texture columns s0 and s1 on the screen between
     * x0 and x1, over the full height.
     */
    private void drawQuad(int index, float x0, float x1, float s0, float s1, float diffuse) {
        RenderTarget target = mSlideRenderer.pageFbo(index);
        IDrawTextureProgram program = mRootRenderer.getDrawTextureProgram();
        // If either the target or the program is missing, this quad is skipped and nothing is
        // drawn for it.
        if (target == null || program == null) {
            return;
        }
        mVbo.setSize(x0, 1.0f, x1, -1.0f);
        mVbo.setTexCoord(s0, 1.0f, s1, 0.0f);
        mVbo.commit();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // pageFbo targets must be FrameBuffer instances; any other RenderTarget throws
        // ClassCastException here.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ((FrameBuffer) target).textureId);
        mVbo.bind();
        program.useProgram();
        program.set_uTex(0);
        // The identity matrix is used because quad positions are already given in the -1..1 screen
        // range.
        program.set_uPVMatrix(mIdentity, 0);
        program.set_uDiffuseColor(diffuse);
        program.set_aPosition(mVbo.stride(), ISimpleVBO.kPOSITION);
        program.set_aTexCoord(mVbo.stride(), ISimpleVBO.kTEXCOORD);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVbo.counts());
        program.release();
        mVbo.unbind();
    }
}
