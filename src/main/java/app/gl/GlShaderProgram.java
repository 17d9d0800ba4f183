/*
 * Compiles GLSL vertex and fragment sources and links them into one program whose handle is kept
 * in _program. Location lookups and useProgram all read that handle, so setupShader must run
 * first; the two-string constructor calls it. compileShader is public and static, and it throws
 * with the driver's info log when a shader fails. The two deprecated helpers build direct,
 * native-order float buffers for a screen quad and its texture coordinates, in the vertex order
 * bottom-left, top-left, bottom-right, top-right.
 */
package app.gl;

import android.opengl.GLES20;
import android.opengl.GLException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Handles loading shaders, and provides an API to access various uniforms and attributes.
 */
public class GlShaderProgram implements ShaderProgram {
    /**
     * Program handle from glCreateProgram; it is 0 until setupShader runs.
     */
    private int _program;

    public GlShaderProgram() {}

    public GlShaderProgram(String vss, String fss) {
        setupShader(vss, fss);
    }

    /**
     * GL returns -1 when the name is not an active attribute of the linked program.
     */
    public int getAttribLocation(String attrName) {
        return GLES20.glGetAttribLocation(_program, attrName);
    }

    public int getUniformLocation(String unName) {
        return GLES20.glGetUniformLocation(_program, unName);
    }

    public void useProgram() {
        GLES20.glUseProgram(this._program);
    }

    public void setupShader(String vss, String fss) {
        // compileShader throws on failure, so a bad vertex source stops here before the fragment
        // source is compiled.
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vss);
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fss);

        if (vs == -1 || fs == -1) {
            throw new GLException(1, "Shader compile error");
        }

        this._program = GLES20.glCreateProgram();
        if (this._program == -1) {
            throw new GLException(1, "can't create shader program");
        }

        GLES20.glAttachShader(this._program, vs);
        GLES20.glAttachShader(this._program, fs);
        GLES20.glLinkProgram(this._program);
        // Deleting after linking only flags the shaders; GL frees them once the program no longer
        // uses them.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
    }

    @Deprecated
    public static FloatBuffer makeVertexBuffer(float left, float top, float width, float height, float viewWidth, float viewHeight) {
        // Maps a pixel rectangle to clip space, with x going from 0..viewWidth to -1..1 and y
        // flipped. Example: left 0, width 50, top 0, height 50 in a 100 by 100 view gives l = -1,
        // r = 0, t = 1, b = 0.
        float l = left / viewWidth * 2 - 1;
        float r = (left + width) / viewWidth * 2 - 1;
        float t = -(top / viewHeight * 2 - 1);
        float b = -((top + height) / viewHeight * 2 - 1);

        float[] coordinates = new float[]{
                l, b, 0.0f,
                l, t, 0.0f,
                r, b, 0.0f,
                r, t, 0.0f};

        // Uses 4 bytes per float. Resetting the position to 0 makes GL read from the first vertex.
        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(coordinates.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer.put(coordinates)).position(0);

        return vertexBuffer;
    }

    @Deprecated
    public static FloatBuffer makeTexCoord() {
        // (0,0) pairs with the bottom-left vertex and (1,1) with the top-right, so v = 0 maps to
        // the bottom of the rectangle.
        float[] texCoords = new float[]{
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 0.0f,
                1.0f, 1.0f};

        FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) texCoordBuffer.put(texCoords)).position(0);

        return texCoordBuffer;
    }

    /**
     * @param shaderType The kind of shader, vertex or fragment.
     * @param source The shader source code.
     * @return An OpenGL handle to the shader.
     */
    public static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] result = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, result, 0);
        // A status of 0 means the compile failed.
        if (result[0] == 0) {
            int[] length = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH, length, 0);
            if (length[0] > 0) {
                // The shader has a compilation error.
                String log = GLES20.glGetShaderInfoLog(shader);
                throw new RuntimeException(log);
            }
            // The shader failed to compile, but no errors are provided.
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Couldn't compile shader");
        }
        return shader;
    }

    /**
     * Returns a program with no shaders; the caller must call setupShader before using it.
     */
    public static ShaderProgram newInstance() {
        return new GlShaderProgram();
    }
}
