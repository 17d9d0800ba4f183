/*
 * Owns one GL array buffer, created in the constructor, which therefore needs a current GL
 * context. setData binds the buffer, uploads the floats, unbinds it, and records the stride and a
 * vertex count that callers read back through counts() and stride().
 */
package app.gl;

import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.glBindBuffer;
import static android.opengl.GLES20.glBufferData;
import static android.opengl.GLES20.glBufferSubData;
import static android.opengl.GLES20.glGenBuffers;

import logging.Logger2;

import java.nio.FloatBuffer;

public class VertexBuffer implements VertexData {

    private int vbo;

    private int mStride;
    /**
     * False until the first setData allocates storage; later calls write into that existing
     * storage.
     */
    private boolean bInitialized;

    private int mCounts;

    public VertexBuffer() {
        Logger2.log(new Object[]{toString()});
        int[] value = new int[1];
        value[0] = -1;
        glGenBuffers(1, /* buffers= */ value, /* offset= */ 0);
        vbo = value[0];

        bInitialized = false;
    }

    public static VertexData newInstance() {
        return new VertexBuffer();
    }

    public void bind() {
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
    }

    public void unbind() {
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    public void setData(FloatBuffer vertexBuffer, int dtStride, int flags) {
        bind();

        if (bInitialized) {
            // Later uploads reuse the storage from the first call, and the usage flags take effect
            // only on that first call.
            glBufferSubData(GL_ARRAY_BUFFER, 0, vertexBuffer.capacity() * 4, vertexBuffer);
        } else {
            glBufferData(GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, flags);
            bInitialized = true;
        }

        unbind();

        this.mStride = dtStride;

        if (dtStride != 0) {
            // Counts whole vertices from capacity, not from remaining: 20 floats with a stride of
            // 5 give 4. A zero stride gives 0 instead of dividing by zero.
            mCounts = vertexBuffer.capacity() / dtStride;
        } else {
            mCounts = 0;
        }
    }

    public int startIndex() {
        // Always 0, because setData always writes from byte 0.
        return 0;
    }

    public int counts() {
        return mCounts;
    }

    public int stride() {
        return mStride;
    }

}
