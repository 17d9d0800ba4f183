/*
 * Draws one GL texture stretched over the whole viewport with a pass-through shader pair. draw
 * first clears the target to opaque red, then binds the texture to unit 0 and enables the two
 * attributes. Screen then issues a four-vertex triangle strip from a static vertex buffer that
 * holds interleaved positions and texture coordinates.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.opengl.GLES20;

import app.gl.FloatBufferUtil;

import java.nio.FloatBuffer;

import app.gl.FrameBuffer;
import app.gl.GlShaderProgram;
import app.gl.RenderTarget;
import app.gl.VertexBuffer;
import app.gl.VertexData;

class DrawTextureProgram extends GlShaderProgram implements IDrawTexture {
  private static final String mVertexShader =
      "precision highp float;\n" +
      "attribute vec4 aPosition;\n" +
      "attribute vec2 aTexCoord;\n" +
      "varying vec2 vTexCoord;\n" +
      "void main(){\n" +
      "  gl_Position = aPosition;\n" +
      "  vTexCoord = aTexCoord;\n" +
      "}\n";

  private static final String mFragmentShader =
      "precision highp float;\n" +
      "uniform sampler2D uTex;\n" +
      "varying vec2 vTexCoord;\n" +
      "void main(){\n" +
      "  gl_FragColor = texture2D(uTex,vTexCoord);\n"  +
      "}\n";

  private Screen mScreen;

  private DrawTextureProgram() {
    super(mVertexShader, mFragmentShader);
    mScreen = Screen.newInstance();
  }

  public static DrawTextureProgram newInstance() {
    return new DrawTextureProgram();
  }

  @Override
  public void draw( RenderTarget renderTarget )
  {
    // Only FrameBuffer targets work here; any other RenderTarget fails the cast.
    FrameBuffer buffer = (FrameBuffer)renderTarget;

    draw( buffer.textureId );
  }

  @Override
  public void draw( int textureID ) {

    GLES20.glClearColor(1, 0, 0, 1);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

    useProgram();

    // The locations are looked up on every draw, after useProgram has made this program current.
    int uTex       = getUniformLocation("uTex");
    int aPosition  = getAttribLocation( "aPosition" );
    int aTexCoord  = getAttribLocation( "aTexCoord" );
    
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);

    // 0 matches the texture unit activated above.
    GLES20.glUniform1i(uTex, 0);

    GLES20.glEnableVertexAttribArray( aPosition );
    GLES20.glEnableVertexAttribArray( aTexCoord );

    mScreen.draw(aPosition, aTexCoord);

    GLES20.glDisableVertexAttribArray( aPosition );
    GLES20.glDisableVertexAttribArray( aTexCoord );

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }

  public static class Screen {
    private static final int mSizeOfFloat = 4;
    private static final int mSizeOfPosition = 3;
    private static final int mSizeOfTexCoord = 2;
    /**
     * Each vertex is 5 floats, 3 for position and 2 for texture coordinates, so the stride is 20
     * bytes and the texture coordinates start at byte 12.
     */
    private static final int mRecordStride = (mSizeOfPosition + mSizeOfTexCoord) * mSizeOfFloat;
    private static final int mOffsetOfPosition = 0;
    private static final int mOffsetOfTexCoord = mSizeOfPosition * mSizeOfFloat;

    /**
     * Corners in strip order: bottom-left, top-left, bottom-right, top-right. Clip-space -1 maps
     * to texture coordinate 0 and 1 maps to 1 on both axes, with no vertical flip.
     */
    private static final float[] mVertexBufferData = {
      -1f, -1f, 0f,  0f, 0f,
      -1f,  1f, 0f,  0f, 1f,
      1f, -1f, 0f,  1f, 0f,
      1f,  1f, 0f,  1f, 1f,
    };

    private VertexData mVbo;

    private Screen()
    {
      FloatBuffer fbuf = FloatBufferUtil.createFloatBuffer(mVertexBufferData);
      mVbo = VertexBuffer.newInstance();
      mVbo.setData(fbuf, 5, GLES20.GL_STATIC_DRAW);
    }

    public static Screen newInstance() {
      return new Screen();
    }

    public void draw( int aPosition, int aTexCoord) {
      // The buffer must be bound before the attribute pointers are set, because the byte offsets
      // are taken relative to the bound buffer.
      mVbo.bind();

      GLES20.glVertexAttribPointer( aPosition, 3, GLES20.GL_FLOAT, false, mRecordStride, mOffsetOfPosition );
      GLES20.glVertexAttribPointer( aTexCoord, 2, GLES20.GL_FLOAT, false, mRecordStride, mOffsetOfTexCoord );

      // 20 floats divided by 5 per vertex gives 4 vertices, two triangles covering the screen.
      GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, mVertexBufferData.length / 5 );

      mVbo.unbind();
    }
  }
}
