package com.draratro.drbd.epubreader2.sview;

import android.graphics.RectF;
import android.opengl.GLES20;

import app.gl.FloatBufferUtil;
import com.draratro.drbd.epubreader2.IPageData;
import com.draratro.drbd.epubreader2.IPageRenderer;
import com.draratro.drbd.epubreader2.renderer.GLDrawTexture;
import com.draratro.drbd.epubreader2.renderer.IDrawingContext;
import com.draratro.drbd.epubreader2.renderer.IPageTexture;
import com.draratro.drbd.epubreader2.renderer.IScaledVBO;
import com.draratro.drbd.epubreader2.renderer.ScaledVBO;

import java.nio.FloatBuffer;

import app.gl.TextureSource;

/**
 * Slide-style page turn: the current page follows the finger horizontally while the neighbouring
 * pages sit one screen width to either side.
 */
public class SvSlideRenderer implements ISvRendererFunction {
    private GLDrawTexture mGLDrawTexture;
    private IScaledVBO mVBO;

    public SvSlideRenderer() {
        this.mVBO = ScaledVBO.newInstance();
        // Covers all of normalized device space; top is +1 and bottom is -1, so the rect is stored
        // flipped relative to Android's usual y-down convention.
        RectF rect = new RectF(-1.0f, 1.0f, 1.0f, -1.0f);
        float depth = -0.1f;
        float diffuse = 1.0f;
        // Full-screen quad as a triangle strip: x, y, z, u, v, diffuse per vertex
        FloatBuffer vertices = FloatBufferUtil.createFloatBuffer(new float[]{rect.left, rect.top, depth, this.calcTexCoordU(rect.left), this.calcTexCoordV(rect.top), diffuse, rect.left, rect.bottom, depth, this.calcTexCoordU(rect.left), this.calcTexCoordV(rect.bottom), diffuse, rect.right, rect.top, depth, this.calcTexCoordU(rect.right), this.calcTexCoordV(rect.top), diffuse, rect.right, rect.bottom, depth, this.calcTexCoordU(rect.right), this.calcTexCoordV(rect.bottom), diffuse});
        // Six floats per vertex (3 position, 2 texcoord, 1 diffuse); 35044 is GL_STATIC_DRAW
        // because the geometry never changes after construction.
        this.mVBO.setData(vertices, 6, 35044);
        this.mGLDrawTexture = GLDrawTexture.newInstance();
    }

    /**
     * Maps x from [-1, 1] to u in [0, 1], e.g. -1 gives 0 and 1 gives 1.
     */
    private float calcTexCoordU(float x) {
        return (x + 1.0f) / 2.0f;
    }

    /**
     * Maps y to v with the axis flipped, so y = 1 (top) gives v = 0 and y = -1 gives v = 1,
     * matching bitmap rows stored top-down.
     */
    private float calcTexCoordV(float y) {
        return 1.0f - (y + 1.0f) / 2.0f;
    }

    /**
     * Draws the full-screen quad shifted by (x, y) in clip space; a shift of 2.0 moves it exactly
     * one screen width.
     */
    private void drawTexture(TextureSource textureSource, float x, float y) {
        // Translation matrix moving the quad by (x, y)
        FloatBuffer matrix = FloatBufferUtil.createFloatBuffer(new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, x, y, 0.0f, 1.0f});
        // The texcoord range set by the caller must be pushed into the buffer before binding, or
        // the previous draw's range is used.
        this.mVBO.applyTexCoord();
        this.mVBO.bind();
        this.mGLDrawTexture.useProgram();
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(3553, textureSource.getTexId());
        // Linear min/mag filtering and clamp-to-edge wrap on both axes, so sub-rectangle sampling
        // does not bleed in texels from the opposite edge.
        GLES20.glTexParameteri(3553, 10241, 9729);
        GLES20.glTexParameteri(3553, 10240, 9729);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        this.mGLDrawTexture.set_uTex(0);
        this.mGLDrawTexture.set_uPVMatrix(matrix);
        // Offsets are in bytes: stride() counts floats, times 4, with position at 0, texcoord
        // after 3 floats (12) and diffuse after 5 (20).
        this.mGLDrawTexture.set_aPosition(this.mVBO.stride() * 4, 0);
        this.mGLDrawTexture.set_aTexCoord(this.mVBO.stride() * 4, 12);
        this.mGLDrawTexture.set_aDiffuse(this.mVBO.stride() * 4, 20);
        // Mode 5 is GL_TRIANGLE_STRIP, so the four vertices form two triangles.
        GLES20.glDrawArrays(5, 0, this.mVBO.counts());
        this.mGLDrawTexture.release();
        this.mVBO.unbind();
    }

    public static SvSlideRenderer newInstance() {
        return new SvSlideRenderer();
    }

    public void draw(IDrawingContext drawingContext, float[] screen, float[] transToTex, IPageRenderer.IOperation op) {
    }

    /**
     * Renders an in-progress drag. Page slots are 0 = previous, 1 = current, 2 = next; direction 0
     * and 1 place the neighbours on opposite sides, direction -1 draws only the current page, and
     * any other value draws nothing.
     */
    public void draw(ISvDrawingContext svDrawingContext) {
        float[] texCoord = new float[]{0, 0, 0, 0};
        svDrawingContext.getTexCoord(texCoord, 0);
        this.mVBO.setTexCoord(texCoord[0], texCoord[1], texCoord[2], texCoord[3]);
        float[] now = svDrawingContext.getNow();
        float[] down = svDrawingContext.getDown();
        // Touch delta is doubled to turn it into clip-space units, e.g. a drag of 0.25 yields an
        // offset of 0.5.
        float offset = 2.0f * (now[0] - down[0]);
        int pageDirection = svDrawingContext.getPageDirection();
        if(pageDirection != 0) {
            if(pageDirection != 1) {
                if(pageDirection == -1) {
                    IPageTexture currentTexture = svDrawingContext.getPageTextures()[1];
                    currentTexture.setPageData(svDrawingContext.getPageData()[1]);
                    IPageData currentData = svDrawingContext.getPageData()[1];
                    if(currentData instanceof ISvPageData) {
                        svDrawingContext.frameChange((ISvPageData) currentData);
                    }

                    currentTexture.updateTexture(svDrawingContext.getBookmarkSize(), svDrawingContext.getDensity());
                    if(!currentTexture.isAvailable()) {
                        return;
                    }

                    this.drawTexture(currentTexture, offset, 0);
                    return;
                }

                return;
            }

            // With direction 1 the previous page is on the right, so the first page may not be
            // dragged left and the last may not be dragged right.
            if(svDrawingContext.getPageData()[1].getPageInfo().isFirstPage()) {
                if(offset < 0) {
                    offset = 0;
                }
            }

            if(svDrawingContext.getPageData()[1].getPageInfo().isLastPage() && offset > 0) {
                offset = 0;
            }

            IPageTexture previousTexture = svDrawingContext.getPageTextures()[0];
            previousTexture.setPageData(svDrawingContext.getPageData()[0]);
            previousTexture.updateTexture(svDrawingContext.getBookmarkSize(), svDrawingContext.getDensity());
            if(previousTexture.isAvailable()) {
                this.drawTexture(previousTexture, offset + 2.0f, 0);
            }

            IPageData currentData = svDrawingContext.getPageData()[1];
            if(currentData instanceof ISvPageData) {
                svDrawingContext.frameChange((ISvPageData) currentData);
            }

            IPageTexture currentTexture = svDrawingContext.getPageTextures()[1];
            currentTexture.setPageData(currentData);
            currentTexture.updateTexture(svDrawingContext.getBookmarkSize(), svDrawingContext.getDensity());
            if(currentTexture.isAvailable()) {
                this.drawTexture(currentTexture, offset, 0);
            }

            IPageTexture nextTexture = svDrawingContext.getPageTextures()[2];
            nextTexture.setPageData(svDrawingContext.getPageData()[2]);
            nextTexture.updateTexture(svDrawingContext.getBookmarkSize(), svDrawingContext.getDensity());
            if(!nextTexture.isAvailable()) {
                return;
            }

            this.drawTexture(nextTexture, offset - 2.0f, 0);
            return;
        }

        // With direction 0 the previous page is on the left, so the first page may not be dragged
        // right and the last may not be dragged left.
        if(svDrawingContext.getPageData()[1].getPageInfo().isFirstPage() && offset > 0) {
            offset = 0;
        }

        if(svDrawingContext.getPageData()[1].getPageInfo().isLastPage() && offset < 0) {
            offset = 0;
        }

        IPageTexture previousTexture = svDrawingContext.getPageTextures()[0];
        previousTexture.setPageData(svDrawingContext.getPageData()[0]);
        previousTexture.updateTexture(svDrawingContext.getBookmarkSize(), svDrawingContext.getDensity());
        if(previousTexture.isAvailable()) {
            this.drawTexture(previousTexture, offset - 2.0f, 0);
        }

        IPageData currentData = svDrawingContext.getPageData()[1];
        if(currentData instanceof ISvPageData) {
            // frameChange is called before the current texture is updated so that the current
            // page's frame state is in place first; the neighbours are drawn without it.
            svDrawingContext.frameChange((ISvPageData) currentData);
        }

        IPageTexture currentTexture = svDrawingContext.getPageTextures()[1];
        currentTexture.setPageData(currentData);
        currentTexture.updateTexture(svDrawingContext.getBookmarkSize(), svDrawingContext.getDensity());
        if(currentTexture.isAvailable()) {
            this.drawTexture(currentTexture, offset, 0);
        }

        IPageTexture nextTexture = svDrawingContext.getPageTextures()[2];
        nextTexture.setPageData(svDrawingContext.getPageData()[2]);
        nextTexture.updateTexture(svDrawingContext.getBookmarkSize(), svDrawingContext.getDensity());
        if(nextTexture.isAvailable()) {
            this.drawTexture(nextTexture, offset + 2.0f, 0);
            return;
        }

        return;
    }

    /**
     * Draws only the current page with no offset; nothing is drawn when its page data is null.
     */
    public void drawStill(ISvDrawingContext svDrawingContext) {
        IPageTexture texture = svDrawingContext.getPageTextures()[1];
        IPageData data = svDrawingContext.getPageData()[1];
        if(data != null) {
            if(data instanceof ISvPageData) {
                svDrawingContext.frameChange(((ISvPageData)data));
            }

            float[] texCoord = new float[]{0, 0, 0, 0};
            svDrawingContext.getTexCoord(texCoord, 0);
            this.mVBO.setTexCoord(texCoord[0], texCoord[1], texCoord[2], texCoord[3]);
            texture.setPageData(data);
            texture.updateTexture(svDrawingContext.getBookmarkSize(), svDrawingContext.getDensity());
            this.drawTexture(texture, 0, 0);
        }
    }

    public boolean isStrictDirection(ISvDrawingContext svDrawingContext) {
        return false;
    }

    public void nextPosition(ISvDrawingContext svDrawingContext, boolean up) {
    }

    public boolean notifyPageChanged(ISvDrawingContext svDrawingContext) {
        return true;
    }

    public void reset() {
    }

    public void scale(ISvDrawingContext svDrawingContext, float scaleFactor, float centerX, float centerY) {
    }

    public void scaleBegin(ISvDrawingContext svDrawingContext, float scaleFactor, float centerX, float centerY) {
    }

    public void scaleEnd(ISvDrawingContext svDrawingContext, float scaleFactor, float centerX, float centerY) {
    }

    public void setup(int width, int height) {
        this.mVBO.setup(width, height);
    }
}
