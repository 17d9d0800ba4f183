/*
 * Draws the slide page-turn effect, in which the previous, current and next pages are each a
 * full-screen textured quad shifted sideways by the drag distance. The quad is built once into a
 * vertex buffer. Each drawTexture call sends a translation matrix to the texture shader and draws
 * the quad with one page texture. draw refreshes each page texture from the drawing context before
 * using it, and the page direction decides which side the previous and next pages sit on.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.graphics.RectF;
import android.opengl.GLES20;

import app.gl.FloatBufferUtil;
import com.draratro.drbd.epubreader2.IPageData;
import com.draratro.drbd.epubreader2.IPageRenderer;

import java.nio.FloatBuffer;

public class EpubGLSlideRenderer implements IRendererFunction {


    private IScaledVBO mVBO;
    private GLDrawTexture mGLDrawTexture;


    public static IRendererFunction newInstance() {
        return new EpubGLSlideRenderer();
    }

    public EpubGLSlideRenderer() {
        mVBO = ScaledVBO.newInstance();
        {
            // RectF keeps the arguments as given, so top is 1 and bottom is -1, matching clip
            // space with y pointing up.
            RectF pos = new RectF(-1,1,1,-1);
            float fd = pos.left;
            float fda = pos.top;
            float fu = calcTexCoordU(pos.left);
            float fv = calcTexCoordV(pos.top);

            float d = pos.left;
            float da = pos.bottom;
            float u = calcTexCoordU(pos.left);
            float v = calcTexCoordV(pos.bottom);

            float ds = pos.right;
            float das = pos.top;
            float us = calcTexCoordU(pos.right);
            float vs = calcTexCoordV(pos.top);

            float dus = pos.right;
            float dsa = pos.bottom;
            float uus = calcTexCoordU(pos.right);
            float vvs = calcTexCoordV(pos.bottom);

            // Six floats per vertex: x, y, z fixed at -0.1, u, v, and a diffuse value of 1. The
            // order top-left, bottom-left, top-right, bottom-right forms a two-triangle strip.
            float[] fa = new float[]{
                    fd,fda,-0.1f,fu,fv,1.0f,
                    d,da,-0.1f,u,v,1.0f,
                    ds,das,-0.1f,us,vs,1.0f,
                    dus,dsa,-0.1f,uus,vvs,1.0f
            };
            FloatBuffer buf = FloatBufferUtil.createFloatBuffer(fa);
            mVBO.setData(buf,6,GLES20.GL_STATIC_DRAW);

        }

        mGLDrawTexture = GLDrawTexture.newInstance();
    }

    private float calcTexCoordU( float x )
    {
        // Maps clip x from -1..1 to u in 0..1; for example, x = 0 gives 0.5.
        return (x + 1.0f)/2.0f;
    }
    private  float calcTexCoordV( float y )
    {
        // Flips y: the top edge, y = 1, gives v = 0, and the bottom edge, y = -1, gives v = 1.
        return 1.0f - ((y + 1.0f)/2.0f);
    }

    @Override
    public void reset() {

    }

    @Override
    public void setup( int width , int height) {
        mVBO.setup(width,height);
    }

    @Override
    public void draw(IDrawingContext drawingContext,float[] startPoint, float[] endPoint, IPageRenderer.IOperation operation) {

        // Slots 0, 1 and 2 hold the previous, current and next page, and each page uses the
        // texture in the same slot of getPageTextures.
        IPageData[] page = drawingContext.getPageData();
        IPageData plid = page[0]; // prev left
        IPageData clid = page[1]; // current left
        IPageData nlid = page[2]; // next left

        IPageTexture[] texs = drawingContext.getPageTextures();

        // Clip space is 2 units wide, so a drag whose x difference is 0.2 shifts every page by
        // 0.4, a fifth of the screen; neighbour pages sit a full width of 2 away.
        float x = (startPoint[0] - endPoint[0]) * 2.0f;
        switch (drawingContext.getPageDirection()) {
            // In direction 1 the previous page sits to the right (+2) and the next page to the
            // left (-2); direction 0 mirrors this.
            case 1 :
            {
                if (null != plid) {
                    texs[0].setPageData(plid);
                    // The page is assigned and its texture updated before the availability check,
                    // so a texture that is not available is skipped for this frame.
                    texs[0].updateTexture( drawingContext.getBookmarkSize(), drawingContext.getDensity());
                    if( texs[0].isAvailable())
                        drawTexture(texs[0], x + 2f, 0);
                }
                if (null != clid) {
                    texs[1].setPageData(clid);
                    texs[1].updateTexture( drawingContext.getBookmarkSize(), drawingContext.getDensity());
                    if( texs[1].isAvailable())
                        drawTexture(texs[1], x + 0f, 0);

                }
                if (null != nlid) {
                    texs[2].setPageData(nlid);
                    texs[2].updateTexture( drawingContext.getBookmarkSize(), drawingContext.getDensity());

                    if( texs[2].isAvailable())
                        drawTexture(texs[2], x + -2f, 0);

                }

                break;
            }
            case 0:
            {
                if (null != plid) {
                    texs[0].setPageData(plid);
                    texs[0].updateTexture( drawingContext.getBookmarkSize(), drawingContext.getDensity());
                    if( texs[0].isAvailable())
                        drawTexture(texs[0], x + -2f, 0);

                }
                if (null != clid) {
                    texs[1].setPageData(clid);
                    texs[1].updateTexture( drawingContext.getBookmarkSize(), drawingContext.getDensity());
                    if( texs[1].isAvailable())
                        drawTexture(texs[1], x + 0f, 0);

                }
                if (null != nlid) {
                    texs[2].setPageData(nlid);
                    texs[2].updateTexture( drawingContext.getBookmarkSize(), drawingContext.getDensity());

                    if( texs[2].isAvailable())
                        drawTexture(texs[2], x + 2f, 0);

                }


                break;
            }
            // Direction -1 draws only the current page with no shift; any other direction value
            // draws nothing.
            case -1:
            {
                if (null != clid) {
                    texs[1].setPageData(clid);
                    texs[1].updateTexture( drawingContext.getBookmarkSize(), drawingContext.getDensity());
                    if( texs[1].isAvailable())
                        drawTexture(texs[1], 0f, 0);
                }
                break;
            }
        }
    }

    public void drawTexture(IPageTexture tex, float tx, float ty ) {

        // A translation in OpenGL's column-major layout: tx and ty at indices 12 and 13 move the
        // quad and leave its scale unchanged.
        float[] matrix =  new float[]{
                1f,0f,0f,0f,
                0f,1f,0f,0f,
                0f,0f,1f,0f,
                tx,ty,0f,1f
        };

        FloatBuffer buf = FloatBufferUtil.createFloatBuffer(matrix);

        mVBO.applyTexCoord();

        mVBO.bind();

        mGLDrawTexture.useProgram();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.getTexId());
        mGLDrawTexture.set_uTex(0);
        mGLDrawTexture.set_uPVMatrix(buf);


        // Byte offsets 0, 12 and 20 select the 1st, 4th and 6th float of each 6-float record:
        // position, texture coordinates and diffuse value.
        mGLDrawTexture.set_aPosition(mVBO.stride() * 4,0);
        mGLDrawTexture.set_aTexCoord(mVBO.stride() * 4,12);
        mGLDrawTexture.set_aDiffuse(mVBO.stride() * 4,20);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVBO.counts());
        mGLDrawTexture.release();

        mVBO.unbind();
    }
}
