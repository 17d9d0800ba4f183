/*
 * Composes one page into an offscreen framebuffer texture. updateTexture uploads the page bitmap,
 * draws it full-frame into the framebuffer, then overlays dog-ear bookmarks at viewport corners
 * and audio control bitmaps from the page's tap areas. getTexId hands out the framebuffer's
 * texture, and isAvailable reports whether the last update finished a full pass. A false
 * availability flag also makes the next update reallocate the framebuffer, and reset clears it.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IPageData;
import com.draratro.drbd.epubreader2.taparea.IEpubTapArea;
import com.draratro.drbd.epubreader2.taparea.IEpubTapAreaAudio;

import app.gl.FrameBuffer;
import app.gl.GlShaderProgram;
import app.gl.GlTexture;
import app.gl.TextureSource;

public class PageTexture implements IPageTexture {
  
  /**
   * Textured-quad shader: the vertex stage applies uMatrix to the model position and the fragment
   * stage copies the sampled texel, so overlays are placed only by the matrix and the quad size
   * given to draw.
   */
  public static class DrawBookmarkProgram extends GlShaderProgram {
    
    private static final String mVertexShader =
        "precision highp float;\n"
        + "attribute vec4 aPosition;\n"
        + "attribute vec2 aTexCoord;\n"
        + "uniform mat4 uMatrix;\n"
        + "varying vec2 vTexCoord;\n"
        + "void main(){\n"
        + "  gl_Position = uMatrix * aPosition;\n"
        + "  vTexCoord = aTexCoord;\n"
        + "}\n";

    private static final String mFragmentShader =
        "precision highp float;\n"
        + "uniform sampler2D uTex;\n"
        + "varying vec2 vTexCoord;\n"
        + "void main(){\n"
        + "  gl_FragColor = texture2D(uTex,vTexCoord);\n"
        + "}\n";

    public DrawBookmarkProgram() {
      super(mVertexShader, mFragmentShader);
      mVbo = ModelVbo.newInstance();
    }
    
    private ModelVbo mVbo;
    
    /**
     * Draws tex on a quad of the given size in clip units, placed by matrix, into whatever
     * framebuffer and blend state the caller has set up.
     */
    public void draw(TextureSource tex, float[] matrix, float width, float height) {
      mVbo.setDimensions(width, -height);
      
      // look up attribute and uniform locations
      useProgram();
      int aPos = getAttribLocation("aPosition");
      int aTex = getAttribLocation("aTexCoord");
      int uTex = getUniformLocation("uTex");
      int uMatrix = getUniformLocation("uMatrix");

      //draw
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.getTexId());
      GLES20.glUniform1i(uTex, 0);
      GLES20.glUniformMatrix4fv(uMatrix, 1, false, matrix, 0);
      mVbo.bind();
      GLES20.glEnableVertexAttribArray(aPos);
      // Position and texture coordinates are interleaved in one buffer, so both attributes share
      // the record stride and differ only by offset.
      GLES20.glVertexAttribPointer(aPos, mVbo.getSizeOfPosition(), GLES20.GL_FLOAT, false, mVbo.getRecordStride(), mVbo.getOffsetOfPosition());
      GLES20.glEnableVertexAttribArray(aTex);
      GLES20.glVertexAttribPointer(aTex, mVbo.getSizeOfTexCoord(), GLES20.GL_FLOAT, false, mVbo.getRecordStride(), mVbo.getOffsetOfTexCoord());
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVbo.getCountOfPoints());
      mVbo.unbind();
    }
    
    
  }

  
  private IPageData mPageData = null;
  /**
   * Holds the uploaded page bitmap as the source drawn into mFbo; it is not the texture handed
   * out.
   */
  private TextureSource mWorkTexture;
  private FrameBuffer mFbo;
  private DrawTextureProgram mDrawTextureProgram;
  private DrawBookmarkProgram mDrawBookmarkProgram;
  /**
   * True only after updateTexture completes a full pass; also decides whether the framebuffer is
   * reallocated.
   */
  private boolean bAvailable;
  private TextureSource mLeftEarTexture;
  private TextureSource mRightEarTexture;
  /**
   * One texture name reused for every audio control; each draw re-uploads that area's bitmap
   * first.
   */
  private TextureSource mAudioControlTexture;
  
  private PageTexture(TextureSource leftEar, TextureSource rightEar) {
    mLeftEarTexture = leftEar;
    mRightEarTexture = rightEar;
    mDrawBookmarkProgram = new DrawBookmarkProgram();
    mFbo = new FrameBuffer();
    mDrawTextureProgram = DrawTextureProgram.newInstance();
    int[] ids = {-1, -1};
    // Generates the two texture names wrapped below, so the constructor needs a current GL
    // context.
    GLES20.glGenTextures(2, ids, 0);
    mWorkTexture = GlTexture.wrap(ids[0]);
    mAudioControlTexture = GlTexture.wrap(ids[1]);
    mPageData = null;
    bAvailable = false;
  }

  @Override
  public void setBitmap(Bitmap bitmap) { }
  
  @Override
  public void setBitmap(Bitmap bitmap, int texWidth, int texHeight) { }
  
  @Override
  public void setPageData(IPageData pageData) {
    mPageData = pageData; // no check bitmap values
  }
  
  /**
   * screenHeight is not read; scaleFactor converts page-info coordinates to bitmap pixels and
   * scales the minimum bookmark size.
   */
  @Override
  public void updateTexture(float screenHeight, float scaleFactor) {
    if (null == mPageData || !mPageData.isValid()) {
      bAvailable = false;
      return;
    }
    
    Bitmap pagebmp = mPageData.getImageData();
    if (null == pagebmp || pagebmp.isRecycled()) {
      // Marks the texture unavailable, so the previous framebuffer contents are not reported as
      // available.
      bAvailable = false;
      return;
    }

    // draw page image
    mWorkTexture.setBitmap(pagebmp);
    // Sized only when the texture was unavailable, as on the first update or after reset; later
    // updates reuse the allocation.
    if (!bAvailable) { 
      mFbo.allocate(pagebmp.getWidth(), pagebmp.getHeight());
    }
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo.framebufferId);
    GLES20.glEnable(GLES20.GL_BLEND);
    // ONE, ONE_MINUS_SRC_ALPHA suits premultiplied source colours, so overlays with alpha blend
    // over the page already drawn.
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    // Where the page image is transparent, this clear colour shows through.
    GLES20.glClearColor(0x4C/255f, 108/255f, 0xB3/255f, 1f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    mDrawTextureProgram.draw(mWorkTexture.getTexId());
    
    // draw bookmarks, sized from the shorter page side
    float pageImageSize = (pagebmp.getWidth() > pagebmp.getHeight()) ? pagebmp.getHeight() : pagebmp.getWidth();
    // Bookmark edge is 8% of the shorter side, floored at 48 pixels times scaleFactor. Example: a
    // 1000x1600 bitmap with scaleFactor 2 gives 80, raised to 96.
    float bookmarkImageSize = pageImageSize * 0.08f;
    
    float bookmarkMinSizePixels = 48f * scaleFactor;
    
    bookmarkImageSize = (bookmarkImageSize < bookmarkMinSizePixels) ? bookmarkMinSizePixels : bookmarkImageSize;
    // Converts pixels to clip units, where the full side spans 2: 96/1000*2 = 0.192 wide and
    // 96/1600*2 = 0.12 high.
    float bookmarkWidth = bookmarkImageSize / pagebmp.getWidth() * 2;
    float bookmarkHeight = bookmarkImageSize / pagebmp.getHeight() * 2;

    IEpubPageInfo pageInfo = mPageData.getPageInfo();
    
    // 1 draws the left top ear, 2 the right top, 3 both from the left and right viewports whatever
    // the view type; other values draw none.
    switch(pageInfo.getBookmarkPosition()) {
    case 1: { // left top
      RectF center;
      // View type 0 uses the centre viewport and 1 the left one; other types skip the ear.
      switch(pageInfo.getViewType()) {
      case 0:
        center = pageInfo.getViewport().getCenterViewport();
        break;
      case 1:
        center = pageInfo.getViewport().getLeftViewport();
        break;
      default:
        center = null;
        break;
      }
      if (null != center) {
        // Viewport coordinates are scaled to bitmap pixels, then mapped to -1..1: a left of 50
        // with scaleFactor 2 on a 1000-wide bitmap gives 100/1000*2-1 = -0.8.
        float posX = center.left * scaleFactor / pagebmp.getWidth() * 2 - 1;
        float posY = center.top * scaleFactor / pagebmp.getHeight() * 2 - 1;
        drawLeftDogEar(bookmarkWidth, bookmarkHeight, posX, posY);
      }
      }
      break;
    case 2: { // right top
      RectF center;
      switch(pageInfo.getViewType()) {
      case 0:
        center = pageInfo.getViewport().getCenterViewport();
        break;
      case 1:
        center = pageInfo.getViewport().getRightViewport();
        break;
      default:
        center = null;
      }
      if (null != center) {
        float posX = center.right * scaleFactor / pagebmp.getWidth() * 2 - 1;
        float posY = center.top * scaleFactor / pagebmp.getHeight() * 2 - 1;
        drawRightDogEar(bookmarkWidth, bookmarkHeight, posX, posY);
      }
      }
      break;
    case 3: // whole top
      RectF leftCenter = pageInfo.getViewport().getLeftViewport();
      float posXLeft = leftCenter.left * scaleFactor / pagebmp.getWidth() * 2 - 1;
      float posYLeft = leftCenter.top * scaleFactor / pagebmp.getHeight() * 2 - 1;
      drawLeftDogEar(bookmarkWidth, bookmarkHeight, posXLeft, posYLeft);

      RectF rightCenter = pageInfo.getViewport().getRightViewport();
      float posXRight = rightCenter.right * scaleFactor / pagebmp.getWidth() * 2 - 1;
      float posYRight = rightCenter.top * scaleFactor / pagebmp.getHeight() * 2 - 1;
      drawRightDogEar(bookmarkWidth, bookmarkHeight, posXRight, posYRight);
      break;
    }
    
    // Only audio tap areas that report controls get an overlay.
    if (pageInfo.hasAudioControl()) {
      for(IEpubTapArea area: pageInfo.getTapAreas()) {
        if (area instanceof IEpubTapAreaAudio) {
          IEpubTapAreaAudio audioarea = (IEpubTapAreaAudio)area;
          if (audioarea.hasControls()) {
            drawAudioControl(audioarea, scaleFactor);
          }
        }
      }
    }
    
    // Rebinds the default framebuffer so later drawing no longer lands in this page.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

    bAvailable = true;
  }
  
  @Override
  public IPageData getPageData() {
    return mPageData;
  }
  
  @Override
  public int getTexId() {
    return mFbo.textureId;
  }

  @Override
  public boolean isAvailable() {
    return bAvailable;
  }

  /**
   * Clears only the flag; the framebuffer is reallocated on the next successful update.
   */
  @Override
  public void reset() {
    bAvailable = false;
  }
  
  /**
   * posX, posY is the viewport's top-right corner in clip units; the point is moved half a
   * bookmark width left and half a height along y, so the ear lies inside the right edge.
   */
  private void drawRightDogEar(float bookmarkWidth, float bookmarkHeight, float posX, float posY) {
    float[] matrix = new float[16];
    Matrix.setIdentityM(matrix, 0);
    Matrix.translateM(matrix, 0, posX - bookmarkWidth / 2, posY + bookmarkHeight / 2, 0.0f);
    mDrawBookmarkProgram.draw(mRightEarTexture, matrix, bookmarkWidth, bookmarkHeight);
  }
  
  /**
   * Mirrors drawRightDogEar for the top-left corner, moving half a width right instead.
   */
  private void drawLeftDogEar(float bookmarkWidth, float bookmarkHeight, float posX, float posY) {
    float[] matrix = new float[16];
    Matrix.setIdentityM(matrix, 0);
    Matrix.translateM(matrix, 0, posX + bookmarkWidth / 2, posY + bookmarkHeight / 2, 0.0f);
    mDrawBookmarkProgram.draw(mLeftEarTexture, matrix, bookmarkWidth, bookmarkHeight);
  }

  /**
   * Skips areas without a control bitmap and measures against the allocated framebuffer size.
   * Example: left 10, right 60, scaleFactor 2 and a 1000-wide framebuffer give a 100-pixel rect
   * centred at 70, so posX = 70/1000*2-1 = -0.86 and the quad is 0.2 wide.
   */
  private void drawAudioControl(IEpubTapAreaAudio audioarea, float scaleFactor) {
    Bitmap bmp = audioarea.getControlBitmap();
    if (null == bmp) {
      return;
    }
    float textureWidth = mFbo.width;
    float textureHeight = mFbo.height;
    
    float rectLeft = audioarea.getLeft() * scaleFactor;
    float rectRight = audioarea.getRight() * scaleFactor;
    float rectTop = audioarea.getTop() * scaleFactor;
    float rectBottom = audioarea.getBottom() * scaleFactor;
    float width = rectRight - rectLeft;
    float height = rectBottom - rectTop;    
    float posX = (rectLeft + width / 2f) / textureWidth * 2 - 1;
    float posY = (rectTop + height / 2f) / textureHeight * 2 - 1;
    
    float[] matrix = new float[16];
    Matrix.setIdentityM(matrix, 0);
    Matrix.translateM(matrix, 0, posX, posY, 0f);
    mAudioControlTexture.setBitmap(bmp);
    mDrawBookmarkProgram.draw(mAudioControlTexture, matrix, width / textureWidth * 2, height / textureHeight * 2);
  }

  public static PageTexture newInstance(TextureSource leftEar, TextureSource rightEar) {
    PageTexture instance = new PageTexture(leftEar, rightEar);
    return instance;
  }
  
}
