/*
 * Builds a shader program from two text files in the app's assets. The constructor reads the
 * vertex source and then the fragment source through the context's asset manager, and hands both
 * to a GlShaderProgram delegate that compiles and links them. Location lookups and useProgram pass
 * straight to that delegate, while subclasses feed attribute and matrix data into GLES20 through
 * the two protected helpers. A read failure is printed and swallowed, so the object still exists
 * but no program is set up.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public abstract class AssetShaderProgram implements ShaderProgram {
    private Context context;
    private ShaderProgram impl;

    public AssetShaderProgram(Context context, String vertexShaderPath, String fragmentShaderPath) {
        this.context = context;
        impl = GlShaderProgram.newInstance();

        try {
            StringBuffer stringBuffer = new StringBuffer();
            char[] buf = new char[512];
            Reader reader = new InputStreamReader(this.context.getAssets().open(vertexShaderPath));
            int len;
            // read returns -1 at end of stream, so the loop appends each chunk of up to 512 chars
            // until the file is used up.
            while ((len = reader.read(buf)) >= 0) {
                stringBuffer.append(buf, 0, len);
            }
            String vertexShader = stringBuffer.toString();
            // A fresh buffer keeps the fragment source from starting with the vertex text.
            stringBuffer = new StringBuffer();
            reader = new InputStreamReader(this.context.getAssets().open(fragmentShaderPath));
            while ((len = reader.read(buf)) >= 0) {
                stringBuffer.append(buf, 0, len);
            }
            String fragmentShader = stringBuffer.toString();
            // This runs only after both files are read; only IOException is caught, so a compile
            // error thrown from here still reaches the caller.
            setupShader(vertexShader, fragmentShader);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getAttribLocation(String name) {
        return impl.getAttribLocation(name);
    }

    public int getUniformLocation(String name) {
        return impl.getUniformLocation(name);
    }
    public void setupShader(String vss, String fss) {
        impl.setupShader(vss, fss);
    }
    public void useProgram() {
        impl.useProgram();
    }

    /**
     * Enables the attribute and points it at float data in the bound buffer; stride and offset
     * are in floats.
     */
    protected void setFloatAttribPointer(int location, int size, int stride, int offset) {
        GLES20.glEnableVertexAttribArray(location);
        // Float counts become bytes here: a stride of 5 floats gives 20 bytes, and an offset of 3
        // gives 12.
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, stride * 4, offset * 4);
    }

    protected void setUniformMatrix4(int location, float[] value, int offset) {
        // Uploads exactly one 4x4 matrix, 16 floats starting at offset, untransposed.
        GLES20.glUniformMatrix4fv(location, 1, false, value, offset);
    }

}
