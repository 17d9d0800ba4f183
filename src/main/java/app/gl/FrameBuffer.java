/*
 * Wraps an offscreen GL target: a framebuffer with a renderbuffer and a texture attached, both
 * sized by allocate. allocate first frees any old objects through release, then generates, binds
 * and sizes each piece in turn, and finally checks the framebuffer status. The ids and the size
 * stay public so that callers can read them. release sets each id it deletes to -1, so a second
 * release call deletes nothing.
 */
package app.gl;

import android.opengl.GLES20;

public final class FrameBuffer implements RenderTarget {
    public int framebufferId;
    public int renderbufferId;
    public int textureId;
    public int width;
    public int height;

    public final void release() {
        if (this.textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
            this.textureId = -1;
        }
        if (this.renderbufferId != -1) {
            GLES20.glDeleteRenderbuffers(1, new int[]{this.renderbufferId}, 0);
            this.renderbufferId = -1;
        }
        if (this.framebufferId != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{this.framebufferId}, 0);
            this.framebufferId = -1;
        }
        return;
    }



    public final void allocate(int desiredWidth, int desiredHeight) {
        // Frees the previous objects so that reallocating at a new size does not leak them.
        release();

        this.width = desiredWidth;
        this.height = desiredHeight;

        int[] value = new int[1];
        value[0] = -1;
        GLES20.glGenFramebuffers(1, value, 0);
        this.framebufferId = value[0];
        GLES20.glBindFramebuffer(36160, this.framebufferId);

        value[0] = -1;
        GLES20.glGenRenderbuffers(1, value, 0);
        this.renderbufferId = value[0];
        GLES20.glBindRenderbuffer(36161, this.renderbufferId);

        // Sized from the fields set above, so the renderbuffer matches the texture.
        GLES20.glRenderbufferStorage(36161, 33189, this.width, this.height);
        GLES20.glFramebufferRenderbuffer(36160, 36096, 36161, this.renderbufferId);

        value[0] = -1;
        GLES20.glGenTextures(1, value, 0);
        this.textureId = value[0];
        GLES20.glBindTexture(3553, this.textureId);

        // Null data allocates the texture at width by height without uploading any pixels.
        GLES20.glTexImage2D(3553, 0, 6408, this.width, this.height, 0, 6408, 5121, null);
        GLES20.glTexParameteri(3553, 10241, 9728);
        GLES20.glTexParameteri(3553, 10240, 9728);

        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);

        GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.textureId, 0);

        // Checked after both attachments. Any status other than the expected one throws with the
        // numeric status in the message, and the new ids are left in the fields.
        int result = GLES20.glCheckFramebufferStatus(36160);

        if (result != 36053) {
            throw new RuntimeException("Failed to initialize framebuffer object " + result);
        }
    }
}
