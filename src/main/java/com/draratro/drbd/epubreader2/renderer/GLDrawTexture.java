/*
 * Wraps a GLES2 program that samples a texture at per-vertex coordinates and multiplies the whole
 * sample, alpha included, by a per-vertex diffuse factor, so a factor of 0.5 halves both color and
 * alpha. The public constructor takes shader sources so that a subclass can swap shaders and keep
 * the same uniform and attribute names, and newInstance(boolean) picks the debug variant. Callers
 * set the matrix, the texture unit and the three attributes from a bound buffer, draw, and then
 * release.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import app.gl.GlShaderProgram;

public class GLDrawTexture extends GlShaderProgram {
	private static final String kVertexShader=
		"precision highp float;\n"+
		"attribute vec4 aPosition;\n"+
		"attribute vec2 aTexCoord;\n"+
		"attribute float aDiffuse;\n"+
		"uniform mat4 uPVMatrix;\n"+
		"varying vec2 vTexCoord;\n"+
		"varying float vDiffuse;\n"+
		"void main(){\n"+
		"    gl_Position = uPVMatrix*aPosition;\n"+
		"    vTexCoord = aTexCoord;\n"+
		"    vDiffuse = aDiffuse;\n"+
		"}\n";

	private static final String kFragmentShader=
		"precision highp float;\n"+
		"uniform sampler2D uTex;\n"+
		"varying vec2 vTexCoord;\n"+
		"varying float vDiffuse;\n"+
		"void main(){\n"+
		"  vec4 p = texture2D(uTex,vTexCoord);\n"+
		"  gl_FragColor = p * vDiffuse;\n"+
		"}\n";

	// Uniform variables
	private int uPVMatrix;
	private int uTex;

	// Attribute variables
	private int aPosition;
	private int aTexCoord;
	private int aDiffuse;

	// Sets shaders
	public GLDrawTexture(String vertexShader,String fragmentShader){
		super(vertexShader,fragmentShader);
		// Sets uniform-variables locations.
		uPVMatrix = getUniformLocation("uPVMatrix");
		uTex = getUniformLocation("uTex");
		// Sets attribute-variable locations.
		aPosition = getAttribLocation("aPosition");
		aTexCoord = getAttribLocation("aTexCoord");
		aDiffuse = getAttribLocation("aDiffuse");
	}

	public static GLDrawTexture newInstance(){
		return new GLDrawTexture(kVertexShader,kFragmentShader);
	}

	public static GLDrawTexture newInstance(boolean debug){
		return debug ? GLDrawTextureDebug.newInstance() : newInstance();
	}

	public void set_uPVMatrix(FloatBuffer pvMatrix){
		GLES20.glUniformMatrix4fv(uPVMatrix,1,false,pvMatrix);
	}

	/**
	 * Takes sixteen floats starting at rgmOffset, in column-major order because transpose is
	 * false.
	 */
	public void set_uPVMatrix(float pvMatrix[],int rgmOffset){
		GLES20.glUniformMatrix4fv(uPVMatrix,1,false,pvMatrix,rgmOffset);
	}

	/**
	 * The argument is a texture unit index, such as 0 for GL_TEXTURE0, not a texture id.
	 */
	public void set_uTex(int i){
		GLES20.glUniform1i(uTex, i);
	}

	public void set_aPosition(int stride,int offset){
		GLES20.glEnableVertexAttribArray(aPosition);
		GLES20.glVertexAttribPointer(aPosition,3,GLES20.GL_FLOAT,false,stride,offset);
	}

	public void set_aTexCoord(int stride,int offset){
		GLES20.glEnableVertexAttribArray(aTexCoord);
		GLES20.glVertexAttribPointer(aTexCoord,2,GLES20.GL_FLOAT,false,stride,offset);
	}

	public void set_aDiffuse(int stride,int offset){
		GLES20.glEnableVertexAttribArray(aDiffuse);
		GLES20.glVertexAttribPointer(aDiffuse,1,GLES20.GL_FLOAT,false,stride,offset);
	}

	public void release(){
		GLES20.glDisableVertexAttribArray(aPosition);
		GLES20.glDisableVertexAttribArray(aTexCoord);
		GLES20.glDisableVertexAttribArray(aDiffuse);
	}
}
