/*
 * Gives an existing GL texture id a TextureSource face and fills that texture from Android
 * bitmaps; this class never generates or deletes ids itself. wrap only stores the id, while create
 * also uploads a bitmap with linear filtering. Every upload goes through uploadBitmap, which first
 * binds the id on texture unit 0, so that unit's binding changes as a side effect.
 */
package app.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public final class GlTexture implements TextureSource {
    public int textureId;

    public static GlTexture wrap(int textureId) {
        GlTexture glTexture = new GlTexture();
        glTexture.textureId = textureId;
        return glTexture;
    }

    public static GlTexture create(int textureId, Bitmap bitmap) {
        GlTexture glTexture = new GlTexture();
        glTexture.textureId = textureId;
        uploadBitmap(textureId, bitmap, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        return glTexture;
    }

    public static void uploadBitmap(int textureId, Bitmap bitmap, int magFilter, int minFilter) {
        // A null bitmap leaves the texture untouched and makes no GL calls.
        if (bitmap == null) {
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // GLUtils takes the format and size from the bitmap and fills mip level 0.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        // Clamping on both axes stops edge samples from wrapping to the opposite side.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    @Override
    public final int getTexId() {
        return textureId;
    }

    @Override
    public final void setBitmap(Bitmap bitmap) {
        uploadBitmap(this.textureId, bitmap, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
    }

    @Override
    public final void setBitmap(Bitmap bitmap, int magFilter, int minFilter) {
        uploadBitmap(this.textureId, bitmap, magFilter, minFilter);
    }

}
