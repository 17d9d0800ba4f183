/*
 * Renders one reader page into an offscreen framebuffer texture with OpenGL ES 2.0, so a page
 * renderer can sample the finished image through getTexId. setPageData and setSize supply the page
 * data and the surface size. updateTexture then locks the page data, picks a drawing scheme from
 * the page option, and draws the page bitmaps or white blank pages, followed by overlays for each
 * tap area: bookmark ears, audio icons, a flag-controlled tint and an animated highlight. The
 * nested shader programs each draw one quad placed by a 4x4 matrix kept in the shared matrix
 * array, and bAvailable records whether the framebuffer holds a finished frame.
 */
package com.draratro.drbd.epubreader2.sview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draratro.drbd.epubreader2.IPageData;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.epubreader2.opf.ISpine;
import com.draratro.drbd.epubreader2.opf.ISvPage;
import com.draratro.drbd.epubreader2.renderer.IPageTexture;
import com.draratro.drbd.epubreader2.sview.area.ISvArea;
import com.draratro.drbd.epubreader2.sview.area.ISvAreaAudio;
import com.draratro.drbd.epubreader2.sview.area.ISvAreaBookmark;

import java.util.List;

import app.gl.FrameBuffer;
import app.gl.GlShaderProgram;
import app.gl.GlTexture;
import app.gl.TextureSource;
import app.gl.VertexBuffer;
import app.gl.VertexData;
import logging.Logger2;

public class SvPageTexture implements IPageTexture {
    /**
     * Four column-major 4x4 matrices share this one array, and each draw call passes the array
     * plus a slot offset. The slots must therefore not overlap; 64 floats hold exactly four slots,
     * at offsets 0, 16, 32 and 48.
     */
    private float[] matrix = new float[16*4]; // 0..15 for workMatrix0, 16..31 for workMatrix1

    private final int kWorkMatrix0 = 0;
    private final int kWorkMatrix1 = 16;
    private final int kLeftDogEarMatrix = 32;
    private final int kRightDogEarMatrix = 48;

    /**
     * Offscreen render target. Its color texture is what getTexId returns, and allocate sizes it
     * from the surface size while bAvailable is false.
     */
    private FrameBuffer mFbo;

    /**
     * All shader programs are compiled in the constructor, so they belong to the GL context that
     * was current when it ran.
     */
    private DrawTextureProgram mDrawTextureProgram;
    private DrawTextureProgram2 mDrawTextureProgram2;
    private DrawPlainTextureProgram mDrawPlainTextureProgram;
    private DrawEmptyPageProgram mDrawEmptyPageProgram;
    private DrawTapAreaProgram mDrawTapAreaProgram;

    /**
     * Size of the last bitmap drawn over the full target for page options 2 and 3; options 0 and 1
     * leave these fields unchanged.
     */
    private float mBitmapWidth;
    private float mBitmapHeight;

    /**
     * One GL texture is reused for every page bitmap. Each draw replaces its contents with
     * setBitmap just before drawing, so the left and right pages of a spread pass through it one
     * after the other.
     */
    private TextureSource mWorkTexture;
    /**
     * Ear textures come from the caller and are drawn over bookmark areas on texture unit 2.
     */
    private TextureSource mLeftEarTexture;
    private TextureSource mRightEarTexture;
    /**
     * Page being drawn. It is null when setPageData received something other than an ISvPageData,
     * and then updateTexture only marks the texture unavailable.
     */
    private ISvPageData mPageData;

    /**
     * Null when the application context is not a ReaderApplication; in that case the
     * extension-flag tint is never drawn.
     */
    private ReaderApplication mApplication; //extFlagsを見る場合に

    /**
     * True once the framebuffer holds a complete frame. False makes the next update reallocate the
     * framebuffer before it draws.
     */
    private boolean bAvailable;

    /**
     * Surface size in pixels from setSize. It is used as the framebuffer size and as the divisor
     * for page scale factors, so it must be set before updateTexture runs.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * Creates GL objects directly, so it must run on a thread with a current GL context. The
     * texture name from glGenTextures becomes the work texture.
     */
    private SvPageTexture(Context context, TextureSource left, TextureSource right) {
        if (context.getApplicationContext() instanceof ReaderApplication) {
            mApplication = (ReaderApplication) context.getApplicationContext();
        }

        mDrawTextureProgram = new DrawTextureProgram();
        mDrawTextureProgram2 = new DrawTextureProgram2();
        mDrawEmptyPageProgram = new DrawEmptyPageProgram();
        mDrawTapAreaProgram = new DrawTapAreaProgram();
        mLeftEarTexture = left;
        mRightEarTexture = right;
        mFbo = new FrameBuffer();
        int[] texId = new int[]{-1};
        GLES20.glGenTextures(1,texId,0);
        mWorkTexture = GlTexture.wrap(texId[0]);
        mPageData = null;
        bAvailable = false;
    }
    /**
     * Factory that returns the interface type. The texture stays unavailable until the first
     * updateTexture that draws something.
     */
    public static IPageTexture newInstance(Context context, TextureSource left, TextureSource right) {
        return new SvPageTexture(context, left, right);
    }

    /**
     * Shader program built from sources the caller supplies; it adds nothing to GlShaderProgram.
     */
    public static class DrawPlainTextureProgram extends GlShaderProgram {
        public DrawPlainTextureProgram(String vsrc, String fsrc) {
            super(vsrc, fsrc); // 親コンストラクタ
        }
    }

    /**
     * Draws a textured unit quad from (0,0) to (1,1) whose texture coordinates equal its
     * positions, so the matrix alone decides where the image lands in clip space and how large it
     * is.
     */
    public static class DrawTextureProgram extends GlShaderProgram {
        private static final int kOffsetOfPosition = 0;
        private static final int kSizeOfPosition = 3;
        private static final int kOffsetOfTexCoord = kOffsetOfPosition + kSizeOfPosition;
        private static final int kSizeOfTexCoord = 2;
        /**
         * Each vertex holds 5 floats, x,y,z then u,v. The byte stride is therefore 5*4 = 20, and
         * texture coordinates start at byte 3*4 = 12.
         */
        private static final int kStride = kSizeOfPosition + kSizeOfTexCoord;
        private static final int kSizeOfFloat = 4; // 4 bytes
        private static final String sVertexShader =
                  "precision highp float;\n"
                + "attribute vec4 aPosition;\n"
                + "attribute vec2 aTexCoord;\n"
                + "uniform mat4 uMatrix;\n"
                + "varying vec2 vTexCoord;\n"
                + "void main(){\n"
                + "  gl_Position = uMatrix * aPosition;\n"
                + "  vTexCoord = aTexCoord;\n"
                + "}\n";
        private static final String sFragmentShader =
                "precision highp float;\n"
                + "uniform sampler2D uTex;\n"
                + "varying vec2 vTexCoord;\n"
                + "void main(){\n"
                + "  gl_FragColor = texture2D(uTex,vTexCoord);\n"
                + "}\n";

        // TL--TR
        //  | / |
        // BL--BR
        private static final float[] sVertexBufferData = new float[]{
                0f,0f,0f, 0f,0f, // BL
                0f,1f,0f, 0f,1f, // TL
                1f,0f,0f, 1f,0f, // BR
                1f,1f,0f, 1f,1f, // TR
        };

        // Attributes
        private int aPosition;
        private int aTexCoord;
        // Uniforms
        private int uTex;
        private int uMatrix;
        // VBO(vertex buffer object)
        private VertexData vbo;

        /**
         * Looks up the shader locations once and uploads the fixed quad into a static vertex
         * buffer, so draw only has to set state and issue the call.
         */
        public DrawTextureProgram() {
            super(sVertexShader,sFragmentShader); //親クラスのコンストラクタを呼び出す。ポリゴンの描きかた
            uTex = getUniformLocation("uTex");
            uMatrix = getUniformLocation("uMatrix");
            aPosition = getAttribLocation("aPosition");
            aTexCoord = getAttribLocation("aTexCoord");
            vbo = VertexBuffer.newInstance();
            vbo.setData(app.gl.FloatBufferUtil.createFloatBuffer(sVertexBufferData),kStride, GLES20.GL_STATIC_DRAW);
        }
        /**
         * texture_id is a GL_TEXTUREn enum, not a texture name. The sampler uniform needs the
         * plain unit index n, which the subtraction yields: GL_TEXTURE2 gives 2. The matrix is
         * read from the array starting at offset.
         */
        public void draw(TextureSource texture, float[] matrix, int offset,int texture_id){
            useProgram();

            GLES20.glActiveTexture(texture_id);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTexId());

            GLES20.glUniform1i(uTex,texture_id-GLES20.GL_TEXTURE0);

            vbo.bind();

            GLES20.glEnableVertexAttribArray(aPosition);
            GLES20.glEnableVertexAttribArray(aTexCoord);

            GLES20.glVertexAttribPointer(aPosition, kSizeOfPosition, GLES20.GL_FLOAT, false, kSizeOfFloat * kStride, kOffsetOfPosition);
            GLES20.glVertexAttribPointer(aTexCoord,kSizeOfTexCoord,GLES20.GL_FLOAT,false,kSizeOfFloat * kStride, kSizeOfFloat * kOffsetOfTexCoord);

            GLES20.glUniformMatrix4fv(uMatrix,1,false, matrix,offset);

            // The four vertices in strip order BL, TL, BR, TR form two triangles that cover the
            // quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vbo.counts());

            vbo.unbind();

            GLES20.glDisableVertexAttribArray(aPosition);
            GLES20.glDisableVertexAttribArray(aTexCoord);

            // Unbinding leaves unit texture_id empty, so a later draw on that unit starts without
            // this texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    /**
     * Uses the same shaders as DrawTextureProgram, but its quad spans -1..1, so an identity matrix
     * fills the whole render target.
     */
    public static class DrawTextureProgram2 extends GlShaderProgram {
        private static final int kOffsetOfPosition = 0;
        private static final int kSizeOfPosition = 3;
        private static final int kOffsetOfTexCoord = kOffsetOfPosition + kSizeOfPosition;
        private static final int kSizeOfTexCoord = 2;
        private static final int kStride = kSizeOfPosition + kSizeOfTexCoord;
        private static final int kSizeOfFloat = 4; // 4 bytes
        private static final String sVertexShader =
                "precision highp float;\n"
                        + "attribute vec4 aPosition;\n"
                        + "attribute vec2 aTexCoord;\n"
                        + "uniform mat4 uMatrix;\n"
                        + "varying vec2 vTexCoord;\n"
                        + "void main(){\n"
                        + "  gl_Position = uMatrix * aPosition;\n"
                        + "  vTexCoord = aTexCoord;\n"
                        + "}\n";
        private static final String sFragmentShader =
                "precision highp float;\n"
                        + "uniform sampler2D uTex;\n"
                        + "varying vec2 vTexCoord;\n"
                        + "void main(){\n"
                        + "  gl_FragColor = texture2D(uTex,vTexCoord);\n"
                        + "}\n";

        private static final float[] sVertexBufferData = new float[]{
                -1f,-1f,0f, 0f,0f, // BL
                -1f,1f,0f, 0f,1f, // TL
                1f,-1f,0f, 1f,0f, // BR
                1f,1f,0f, 1f,1f, // TR
        };

        // Attributes
        private int aPosition;
        private int aTexCoord;
        // Uniforms
        private int uTex;
        private int uMatrix;
        // VBO(vertex buffer object)
        private VertexData vbo;

        public DrawTextureProgram2() {
            super(sVertexShader,sFragmentShader); //親クラスのコンストラクタを呼び出す。ポリゴンの描きかた
            uTex = getUniformLocation("uTex");
            uMatrix = getUniformLocation("uMatrix");
            aPosition = getAttribLocation("aPosition");
            aTexCoord = getAttribLocation("aTexCoord");
            vbo = VertexBuffer.newInstance();
            vbo.setData(app.gl.FloatBufferUtil.createFloatBuffer(sVertexBufferData),kStride, GLES20.GL_STATIC_DRAW);
        }
        public void draw(TextureSource texture, float[] matrix, int offset,int texture_id){
            useProgram();

            GLES20.glActiveTexture(texture_id);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTexId());

            GLES20.glUniform1i(uTex,texture_id-GLES20.GL_TEXTURE0);

            vbo.bind();

            GLES20.glEnableVertexAttribArray(aPosition);
            GLES20.glEnableVertexAttribArray(aTexCoord);

            GLES20.glVertexAttribPointer(aPosition, kSizeOfPosition, GLES20.GL_FLOAT, false, kSizeOfFloat * kStride, kOffsetOfPosition);
            GLES20.glVertexAttribPointer(aTexCoord,kSizeOfTexCoord,GLES20.GL_FLOAT,false,kSizeOfFloat * kStride, kSizeOfFloat * kOffsetOfTexCoord);

            GLES20.glUniformMatrix4fv(uMatrix,1,false, matrix,offset);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vbo.counts());

            vbo.unbind();

            GLES20.glDisableVertexAttribArray(aPosition);
            GLES20.glDisableVertexAttribArray(aTexCoord);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }


    /**
     * Fills the unit quad placed by the matrix with opaque white; it is used for a missing page of
     * a spread.
     */
    public static class DrawEmptyPageProgram extends GlShaderProgram {
        // 白紙ページを白で塗りつぶす
        private static final int kOffsetOfPosition = 0;
        private static final int kSizeOfPosition = 3;
        private static final int kOffsetOfTexCoord = kOffsetOfPosition + kSizeOfPosition;
        private static final int kSizeOfTexCoord = 2;
        /**
         * The buffer keeps the 5-float layout, but only positions are read, so the stride stays 20
         * bytes; kCounts is 20/5 = 4 vertices.
         */
        private static final int kStride = kSizeOfPosition + kSizeOfTexCoord;
        private static final int kSizeOfFloat = 4; // 4 bytes
        private static final String sVertexShader =
                "precision highp float;\n"
                        + "attribute vec4 aPosition;\n"
                        + "uniform mat4 uMatrix;\n"
                        + "void main(){\n"
                        + "  gl_Position = uMatrix * aPosition;\n"
                        + "}\n";
        private static final String sFragmentShader =
                "precision highp float;\n"
                        + "void main(){\n"
                        + "  gl_FragColor = vec4(1.0,1.0,1.0,1.0);\n"
                        + "}\n";

        // BG
        private static final float[] sVertexBufferData = new float[]{
                0f,0f,0f, 0f,0f, // BL
                0f,1f,0f, 0f,1f, // TL
                1f,0f,0f, 1f,0f, // BR
                1f,1f,0f, 1f,1f, // TR
        };

        private static final int kCounts = sVertexBufferData.length / kStride;

        private int uMatrix;
        private int aPosition;

        private VertexData mVbo;

        public DrawEmptyPageProgram() {
            super(sVertexShader, sFragmentShader);
            uMatrix = getUniformLocation("uMatrix");
            aPosition = getAttribLocation("aPosition");
            mVbo = VertexBuffer.newInstance();
            mVbo.setData(app.gl.FloatBufferUtil.createFloatBuffer(sVertexBufferData),kStride,GLES20.GL_STATIC_DRAW);
        }

        public void draw(float [] matrix, int offset) {
            useProgram();

            mVbo.bind();
            GLES20.glEnableVertexAttribArray(aPosition);
            GLES20.glVertexAttribPointer(aPosition, kSizeOfPosition, GLES20.GL_FLOAT, false, kStride * kSizeOfFloat, kOffsetOfPosition);

            GLES20.glUniformMatrix4fv(uMatrix,1,false, matrix,offset);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, kCounts);

            mVbo.unbind();
            GLES20.glDisableVertexAttribArray(aPosition);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0); // 一応
        }

    }

    /**
     * Fills the unit quad placed by the matrix with the single color in uColor. That color reaches
     * gl_FragColor unchanged, so under the framebuffer's ONE, ONE_MINUS_SRC_ALPHA blending it must
     * already be multiplied by its alpha.
     */
    public static class DrawTapAreaProgram extends GlShaderProgram {
        // タップ領域の表示
        //  色はuniformで指定する
        private static final int kOffsetOfPosition = 0;
        private static final int kSizeOfPosition = 3;
        /**
         * Positions only, so the stride is 3 floats (12 bytes) and kCounts is 12/3 = 4.
         */
        private static final int kStride = kSizeOfPosition;
        private static final int kSizeOfFloat = 4; // 4 bytes
        private static final String sVertexShader =
                "precision highp float;\n"
                        + "attribute vec4 aPosition;\n"
                        + "uniform mat4 uMatrix;\n"
                        + "void main(){\n"
                        + "  gl_Position = uMatrix * aPosition;\n"
                        + "}\n";
        private static final String sFragmentShader =
                "precision highp float;\n"
                        + "uniform vec4 uColor;\n"
                        + "void main(){\n"
                        + "  gl_FragColor = uColor;\n"
                        + "}\n";

        // BG
        private static final float[] sVertexBufferData = new float[]{
                0f,0f,0f, // BL
                0f,1f,0f, // TL
                1f,0f,0f, // BR
                1f,1f,0f, // TR
        };

        private static final int kCounts = sVertexBufferData.length / kStride;

        private int uMatrix;
        private int uColor;
        private int aPosition;

        private VertexData mVbo;

        public DrawTapAreaProgram() {
            super(sVertexShader, sFragmentShader);
            uMatrix = getUniformLocation("uMatrix");
            uColor = getUniformLocation("uColor");
            aPosition = getAttribLocation("aPosition");
            mVbo = VertexBuffer.newInstance();
            mVbo.setData(app.gl.FloatBufferUtil.createFloatBuffer(sVertexBufferData),kStride,GLES20.GL_STATIC_DRAW);
        }


        /**
         * The four floats starting at argb[RGBA] are loaded in array order as the red, green, blue
         * and alpha of uColor.
         */
        public void draw(float [] matrix, int offset, float[] argb, int RGBA) {
            useProgram();

            mVbo.bind();
            GLES20.glEnableVertexAttribArray(aPosition);
            GLES20.glVertexAttribPointer(aPosition, kSizeOfPosition, GLES20.GL_FLOAT, false, kStride * kSizeOfFloat, kOffsetOfPosition);

            GLES20.glUniformMatrix4fv(uMatrix,1,false, matrix,offset);
            GLES20.glUniform4fv(uColor,1, argb, RGBA);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, kCounts);

            mVbo.unbind();
            GLES20.glDisableVertexAttribArray(aPosition);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0); // 一応
        }

    }

    /**
     * Draws the page bitmaps of data into the framebuffer that is currently bound, on texture unit
     * textureId, placing each one with the kWorkMatrix0 slot. Options 0 and 1 draw either a
     * centered single page or a left/right spread. Options 2 and 3 clear the target and stretch
     * the center bitmap over all of it, and any other option draws nothing.
     */
    private void drawPage(ISvPageData data, int textureId) {
        ISvPage page = data.getSvPage();
        int op = page.getPageOption();
        switch(op) {
            case 0:
            case 1: {
                // A center spine takes precedence; the left and right spines are looked at only
                // when it is null.
                ISpine center = page.getCenterSpine();
                if (center != null) {
                    Bitmap cb = center.getBitmap();
                    if (cb != null) {
                        RectF viewport = data.getViewport().getCenterViewport();
                        if (viewport != null) {
                            Matrix.setIdentityM(matrix, kWorkMatrix0);
                            // The scale factors are the center viewport size as a fraction of the
                            // surface size. A 540-wide viewport on a 1080-wide surface gives cx
                            // 0.5.
                            float cx = (viewport.right -viewport.left) / mSurfaceWidth;
                            float cy = (viewport.bottom-viewport.top) / mSurfaceHeight;

                            Matrix.setIdentityM(matrix, kWorkMatrix0);
                            // Matrix.translateM post-multiplies, so the unit quad is first shifted
                            // to -0.5..0.5 and then scaled by 2*cx, ending at -cx..cx. With cx 0.5
                            // the page covers the middle half of the target, and with cx 1 the
                            // full width.
                            Matrix.scaleM(matrix, kWorkMatrix0, cx * 2, cy * 2,1);
                            Matrix.translateM(matrix, kWorkMatrix0, -0.5f, -0.5f, 0);

                            mWorkTexture.setBitmap(cb);
                            mDrawTextureProgram.draw(mWorkTexture, matrix, kWorkMatrix0, textureId);
                        }
                    }
                } else {
                    // センターがない場合は左右のページを描く
                    ISpine left = page.getLeftSpine();
                    ISpine right = page.getRightSpine();
                    if (left != null) {
                        Bitmap bitmap = left.getBitmap();
                        if (bitmap != null) {
                            // cx and cy compare the bitmap with one half of the surface, because
                            // each page of a spread gets half the width. The larger ratio decides
                            // which side fills its space.
                            float bw = bitmap.getWidth();
                            float bh = bitmap.getHeight();
                            float ew = mSurfaceWidth * 0.5f;
                            float eh = mSurfaceHeight;
                            float cx = bw/ew;
                            float cy = bh/eh;
                            Matrix.setIdentityM(matrix, kWorkMatrix0);
                            // When the bitmap is relatively wider, it gets the full half width and
                            // a proportional height. Surface 1000x800 (half 500x800) with a
                            // 1000x1000 bitmap gives cx 2 and cy 1.25, so the y scale is 1.25 and
                            // y spans -0.625..0.625, which is 500x500 pixels and keeps the square
                            // shape.
                            if (cx > cy) {
                                Matrix.scaleM(matrix, kWorkMatrix0,1 ,cy*2/cx, 1);
                            } else {
                                // Otherwise the page fills the full height and cx/cy of the half
                                // width. A 500x1000 bitmap on the same surface gives cx 1 and cy
                                // 1.25, so the width is 0.8 of 500, which is 400 pixels against
                                // 800 high and keeps the 1:2 shape.
                                Matrix.scaleM(matrix, kWorkMatrix0, cx*1/cy, 2, 1);
                            }
                            // Shifting x by -1 before the scale keeps the quad's right edge at
                            // x=0, so the left page always meets the center line and shrinks
                            // outward.
                            Matrix.translateM(matrix, kWorkMatrix0, -1f, -0.5f, 0.0f);
                            mWorkTexture.setBitmap(bitmap);
                            mDrawTextureProgram.draw(mWorkTexture, matrix, kWorkMatrix0, textureId);
                        }
                    } else {
                        // 最初・最後のページ以外なら白紙対応する
                        if (!page.isFirstPage() && !page.isLastPage() && (right != null)) {
                            // An inner spread with no left page: the right page's bitmap only
                            // supplies the size, and a white quad of that size is drawn in the
                            // left slot. This is skipped on the first or last page and when the
                            // right bitmap is missing.
                            Bitmap bitmap = right.getBitmap(); // 見開きのページサイズを取得したい
                            if (bitmap != null) {
                                float bw = bitmap.getWidth();
                                float bh = bitmap.getHeight();
                                float ew = mSurfaceWidth * 0.5f;
                                float eh = mSurfaceHeight;
                                float cx = bw/ew;
                                float cy = bh/eh;
                                Matrix.setIdentityM(matrix, kWorkMatrix0);
                                if (cx > cy) {
                                    Matrix.scaleM(matrix, kWorkMatrix0, 1, cy*2/cx,1);
                                } else {
                                    Matrix.scaleM(matrix, kWorkMatrix0, cx*1/cy, 2,1);
                                }
                                Matrix.translateM(matrix, kWorkMatrix0, -1, -0.5f, 0);
                                mDrawEmptyPageProgram.draw(matrix, kWorkMatrix0);
                            }
                        }
                    }

                    // The right page mirrors the left one with the same sizing, but its x shift is
                    // 0, so the quad starts at the center line and extends to the right.
                    if (right != null) {
                        Bitmap bitmap = right.getBitmap();
                        if (bitmap != null) {
                            float bw = bitmap.getWidth();
                            float bh = bitmap.getHeight();
                            float ew = mSurfaceWidth * 0.5f;
                            float eh = mSurfaceHeight;
                            float cx = bw/ew;
                            float cy = bh/eh;
                            Matrix.setIdentityM(matrix, kWorkMatrix0);
                            if (cx > cy) {
                                Matrix.scaleM(matrix, kWorkMatrix0, 1, cy * 2 / cx, 1);
                            } else {
                                Matrix.scaleM(matrix, kWorkMatrix0, cx * 1 / cy, 2, 1);
                            }
                            Matrix.translateM(matrix, kWorkMatrix0, 0, -0.5f, 0);
                            mWorkTexture.setBitmap(bitmap);
                            mDrawTextureProgram.draw(mWorkTexture, matrix, kWorkMatrix0, textureId);
                        }
                    } else {
                        // 最初・最後のページ以外なら白紙対応する
                        if (!page.isFirstPage() && !page.isLastPage() && (left != null)) {
                            // Blank right slot sized from the left bitmap, under the same
                            // first-page and last-page rule.
                            Bitmap bitmap = left.getBitmap();
                            if (bitmap != null) {
                                float bw = bitmap.getWidth();
                                float bh = bitmap.getHeight();
                                float ew = mSurfaceWidth * 0.5f;
                                float eh = mSurfaceHeight;
                                float cx = bw/ew;
                                float cy = bh/eh;
                                Matrix.setIdentityM(matrix, kWorkMatrix0);
                                if (cx > cy) {
                                    Matrix.scaleM(matrix, kWorkMatrix0, 1, cy * 2 / cx, 1);
                                } else {
                                    Matrix.scaleM(matrix, kWorkMatrix0, cx * 1 / cy, 2, 1);
                                }
                                Matrix.translateM(matrix, kWorkMatrix0, 0, -0.5f, 0);
                                mDrawEmptyPageProgram.draw(matrix, kWorkMatrix0);
                            }
                        }
                    }
                }
            } break;
            // Clears the target to this option's own color, replacing the caller's clear, then
            // covers it with the center bitmap. Without a center bitmap only the clear color
            // remains.
            case 2:
            {
                GLES20.glClearColor(0.5019608f,0.5019608f,0,1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                ISpine center = page.getCenterSpine();
                if (center != null) {
                    Bitmap cb = center.getBitmap();
                    if (cb != null) {
                        // Recorded for getBitmapWidth and getBitmapHeight before the draw.
                        mBitmapWidth = cb.getWidth();
                        mBitmapHeight = cb.getHeight();

                        Matrix.setIdentityM(matrix, kWorkMatrix0);
                        mWorkTexture.setBitmap(cb);
                        // The identity matrix with DrawTextureProgram2's -1..1 quad stretches the
                        // bitmap over the whole framebuffer, whatever its aspect ratio.
                        mDrawTextureProgram2.draw(mWorkTexture,matrix,kWorkMatrix0,textureId);
                    }
                }
            } break;
            // Same as option 2 except for the clear color.
            case 3:
            {
                GLES20.glClearColor(0, 0.5019608f,0.5019608f,1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                ISpine spine = page.getCenterSpine();
                if (spine != null) {
                    Bitmap bitmap = spine.getBitmap();
                    if (bitmap != null) {
                        mBitmapWidth = bitmap.getWidth();
                        mBitmapHeight = bitmap.getHeight();

                        Matrix.setIdentityM(matrix, kWorkMatrix0);
                        mWorkTexture.setBitmap(bitmap);
                        mDrawTextureProgram2.draw(mWorkTexture, matrix, kWorkMatrix0, textureId);
                    }
                }
            } break;
        }
    }

    /**
     * Renders for options 2 and 3: the page first, then each tap area in list order, so later
     * areas, and later overlays within one area, blend over earlier ones. Tap areas are placed
     * relative to the center viewport.
     */
    private void newUpdateTextureScheme() {
        // Allocation happens only while the texture is unavailable. A setSize or reset therefore
        // rebuilds the framebuffer once, and later updates reuse it.
        if (!bAvailable) {
            mFbo.allocate(mSurfaceWidth, mSurfaceHeight);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,mFbo.framebufferId);

        GLES20.glEnable(GLES20.GL_BLEND); // αブレンドするようにする
        // Premultiplied-alpha blending: source colors are added as given and the destination is
        // kept at 1 minus the source alpha. This is why the overlay colors below are pre-scaled by
        // their alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glClearColor(0.5019608f,0.5019608f,0.5019608f,1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // updateTexture calls this only with non-null, valid data while holding the same monitor
        // as setPageData, so data and mPageData refer to the same object for the whole pass.
        ISvPageData data = mPageData;
        if (data != null) {
            drawPage(data,GLES20.GL_TEXTURE1);

            // タップ領域の描画
            List<ISvArea> areas = mPageData.getSvTapAreas();
            // Used without a null check, so the center viewport must exist whenever tap areas are
            // drawn by this scheme.
            RectF v = mPageData.getViewport().getCenterViewport();

            for(ISvArea a : areas) {
                float vw = v.right - v.left;
                float vh = v.bottom - v.top;
                // Each area becomes a 0..1 fraction of the viewport. A viewport with left 0 and
                // width 1000 and an area with left 250 and right 500 give r.left 0.25 and r.right
                // 0.5.
                RectF r = new RectF(
                        (a.getLeft()   - v.left) / vw,
                        (a.getTop()    - v.top) / vh,
                        (a.getRight()  - v.left) / vw,
                        (a.getBottom() - v.top) / vh
                );

                Matrix.setIdentityM(matrix,kWorkMatrix1);
                // Here the translation comes before the scale, so the unit quad is scaled to the
                // area size in clip units first and then moved: 0.25..0.5 maps to x -0.5..0. The y
                // axis is mapped the same way from top and bottom.
                Matrix.translateM(matrix,kWorkMatrix1,r.left*2-1,r.top*2-1,0);
                Matrix.scaleM(matrix,kWorkMatrix1, (r.right-r.left) * 2, (r.bottom - r.top) * 2, 1);

                // しおりを描画
                if (a instanceof ISvAreaBookmark) {
                    // Ears appear only on bookmark areas whose location matches the page's
                    // bookmark position. Location 0 needs position 1 or 3 and location 1 needs 2
                    // or 3, so position 3 shows both ears.
                    switch(((ISvAreaBookmark) a).location()){
                        case 0:
                        {
                            int bp = mPageData.getPageInfo().getBookmarkPosition();
                            if ((bp == 1) || (bp == 3)) {
                                mDrawTextureProgram.draw(mLeftEarTexture, matrix, kWorkMatrix1, GLES20.GL_TEXTURE2);
                            }
                        }break;
                        case 1:
                        {
                            int bp = mPageData.getPageInfo().getBookmarkPosition();
                            if ((bp == 2) || (bp == 3)) {
                                mDrawTextureProgram.draw(mRightEarTexture, matrix, kWorkMatrix1, GLES20.GL_TEXTURE2);
                            }
                        } break;
                    }
                }

                // Audio areas draw their own icon on unit 3 when it is non-null, apart from the
                // page on unit 1 and the ears on unit 2.
                if (a instanceof ISvAreaAudio) {
                    Logger2.log(a.toString());
                    TextureSource t = ((ISvAreaAudio) a).getTexture();
                    if (t != null) {
                        mDrawTextureProgram.draw(t, matrix, kWorkMatrix1, GLES20.GL_TEXTURE3);
                    }
                }

                if (mApplication != null) {
                    // When the bit with value 2 is set in the application's extension flags, every
                    // area is tinted with this translucent color.
                    if ((mApplication.getExtFlags() & 2) != 0) {
                        float[] argb = new float[]{0, 0, 0.2f, 0.2f};
                        Logger2.log(argb[0]);
                        mDrawTapAreaProgram.draw(matrix, kWorkMatrix1, argb, 0);
                    }
                }
                // Highlight strength follows the area's animation value: alpha is 0.3 times that
                // value, and each channel is 0.6 times alpha. At 1.0, the area gets 0.18 added per
                // channel on top of 70 percent of what was below.
                float aa = a.getAnimation();
                if (aa > 0.0f) {
                    float alpha = 0.3f * aa;
                    float[] rgb = new float[]{0.6f * alpha, 0.6f * alpha, 0.6f * alpha, alpha};
                    mDrawTapAreaProgram.draw(matrix, kWorkMatrix1, rgb, 0);
                }
            } // 領域毎ループ
        }

        mFbo.getClass();
        // Restores the default framebuffer so later rendering goes to the screen, then marks the
        // texture ready for getTexId.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0); // バインド解除
        bAvailable = true;
    }



    // ページとタップ領域をFBOに描画する
    private void oldUpdateTextureScheme() {
        // Renders for options 0 and 1 in the same page-then-areas order, but here tap areas are
        // placed in framebuffer pixels rather than as viewport fractions.
        if (!bAvailable) {
            mFbo.allocate(mSurfaceWidth, mSurfaceHeight);
        }

        // モードを切り替え
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,mFbo.framebufferId);
        GLES20.glEnable(GLES20.GL_BLEND); // αブレンドするようにする
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // 書き込む
        GLES20.glClearColor(0.5019608f,0.5019608f,0.5019608f,1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        ISvPageData data = mPageData;
        if (data != null) {
            drawPage(data,GLES20.GL_TEXTURE1);
            // タップ領域の描画
            List<ISvArea> areas = mPageData.getSvTapAreas();
            for(ISvArea a : areas) {
                Matrix.setIdentityM(matrix,kWorkMatrix1);
                // Area pixels divided by the framebuffer size give clip coordinates. With width
                // 1000, left 250 and right 500, the translation is -0.5 and the scale 0.5, so x
                // spans -0.5..0.
                Matrix.translateM(matrix,kWorkMatrix1,a.getLeft()/mFbo.width*2-1,a.getTop()/mFbo.height*2-1,0);
                Matrix.scaleM(matrix,kWorkMatrix1,(a.getRight()-a.getLeft())*2/mFbo.width,(a.getBottom()-a.getTop())*2/mFbo.height,1);

                // しおりを描画
                if (a instanceof ISvAreaBookmark) {
                    switch(((ISvAreaBookmark) a).location()){
                        case 0:
                        {
                            int bp = mPageData.getPageInfo().getBookmarkPosition();
                            if ((bp == 1) || (bp == 3)) {
                                mDrawTextureProgram.draw(mLeftEarTexture, matrix, kWorkMatrix1, GLES20.GL_TEXTURE2);
                            }
                        }break;
                        case 1:
                        {
                            int bp = mPageData.getPageInfo().getBookmarkPosition();
                            if ((bp == 2) || (bp == 3)) {
                                mDrawTextureProgram.draw(mRightEarTexture, matrix, kWorkMatrix1, GLES20.GL_TEXTURE2);
                            }
                        } break;
                    }
                }

                if (a instanceof ISvAreaAudio) {
                    Logger2.log(a.toString());
                    TextureSource t = ((ISvAreaAudio) a).getTexture();
                    if (t != null) {
                        mDrawTextureProgram.draw(t, matrix, kWorkMatrix1, GLES20.GL_TEXTURE3);
                    }
                }

                if (mApplication != null) {
                    if ((mApplication.getExtFlags() & 2) != 0) {
                        float[] argb = new float[]{0, 0, 0.2f, 0.2f};
                        Logger2.log(argb[0]);
                        mDrawTapAreaProgram.draw(matrix, kWorkMatrix1, argb, 0);
                    }
                }
                float aa = a.getAnimation();
                if (aa > 0.0f) {
                    float alpha = 0.3f * aa;
                    float[] rgb = new float[]{0.6f * alpha, 0.6f * alpha, 0.6f * alpha, alpha};
                    mDrawTapAreaProgram.draw(matrix, kWorkMatrix1, rgb, 0);
                }
            }

            // 元に戻す
            mFbo.getClass();
            // The unbind and bAvailable update sit inside the data check, which updateTexture
            // always satisfies before calling this method.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
            bAvailable = true;
        }
    }

    /**
     * Size recorded by the last option 2 or 3 draw; it stays 0 until such a draw has happened.
     */
    public float getBitmapHeight() {
        return mBitmapHeight;
    }

    public float getBitmapWidth() {
        return mBitmapWidth;
    }

    /**
     * Does nothing; page content arrives only through setPageData and updateTexture.
     */
    @Override
    @Deprecated
    public void setBitmap(Bitmap bm) {
    }

    @Override
    public IPageData getPageData() {
        return mPageData;
    }

    /**
     * Synchronized with updateTexture, so the page data cannot be swapped in the middle of a
     * render. Anything that is not an ISvPageData clears the field.
     */
    @Override
    public synchronized void setPageData(IPageData data) {
        if (data instanceof ISvPageData) {
            mPageData = (ISvPageData)data;
        } else {
            mPageData = null;
        }
    }

    @Override
    public void setBitmap(Bitmap data, int width, int height) {
    }

    /**
     * Takes effect on the next update: clearing bAvailable makes that update reallocate the
     * framebuffer at the new size.
     */
    public void setSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        bAvailable = false;
    }

    /**
     * The framebuffer's color texture, which holds a finished page only while isAvailable returns
     * true.
     */
    @Override
    public int getTexId() { return mFbo.textureId; }
    @Override
    public boolean isAvailable() { return bAvailable; }
    /**
     * Marks the texture stale, so the next update redraws it and reallocates the framebuffer.
     */
    @Override
    public void reset() {
        bAvailable = false;
    }
    /**
     * Draws the current page data into the framebuffer while holding both this object's monitor
     * and the page data's lock. Null or invalid data only marks the texture unavailable.
     */
    @Override
    @Deprecated
    synchronized public void updateTexture(@Deprecated float mBattery, float snapRatio) {
        ISvPageData data = mPageData;
        if ((data == null) || !data.isValid()) {
            bAvailable = false; // この場合有効にはならない
        } else {
            try {
                mPageData.lock();
                // ページ内容を判断、適当に分岐する
                int op = mPageData.getSvPage().getPageOption();
                // Options 2 and 3 place areas by viewport fractions, and options 0 and 1 by
                // framebuffer pixels. Any other option draws nothing and leaves bAvailable as it
                // was.
                switch(op){
                    case 2:
                    case 3: {
                        newUpdateTextureScheme();
                    } break;
                    case 0:
                    case 1: {
                        oldUpdateTextureScheme();
                    } break;
                }
            } finally {
                // The unlock runs in finally, so a draw that throws does not leave the page data
                // locked.
                mPageData.unlock();
            }
        }
    }
}
