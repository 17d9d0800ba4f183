/*
 * Wraps a GLES2 program that draws black geometry whose alpha comes from each vertex and is
 * interpolated across the primitive. Positions and alpha are read from a bound vertex buffer
 * through set_aPosition and set_aAlpha, and the matrix is set with set_uPVMatrix. After drawing,
 * release disables both attribute arrays.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import app.gl.GlShaderProgram;

class GLDrawShadow extends GlShaderProgram {
	private static final String vertexShader=
		"precision highp float;\n"+
		"attribute vec4 aPosition;\n"+
		"attribute float aAlpha;\n"+
		"uniform mat4 uPVMatrix;\n"+
		"varying float vAlpha;\n"+
		"void main(){\n"+
		"    gl_Position = uPVMatrix*aPosition;\n"+
		"    vAlpha = aAlpha;\n"+
		"}\n";

	private static final String fragmentShader=
		"precision highp float;\n"+
		"varying float vAlpha;\n"+
		"void main(){\n"+
		"  gl_FragColor = vec4(0.0,0.0,0.0,vAlpha);\n"+
		"}\n";

	private int aPosition;
	private int aAlpha;
	private int uPVMatrix;

	private GLDrawShadow(){
		super(vertexShader,fragmentShader);
		aPosition = getAttribLocation("aPosition");
		aAlpha = getAttribLocation("aAlpha");
		uPVMatrix = getUniformLocation("uPVMatrix");
	}

	public static GLDrawShadow newInstance(){
		return new GLDrawShadow();
	}

	public void set_uPVMatrix(FloatBuffer pvMatrix){
		GLES20.glUniformMatrix4fv(uPVMatrix,1,false,pvMatrix);
	}

	public void set_aPosition(int stride,int offset){
		GLES20.glEnableVertexAttribArray(aPosition);
		GLES20.glVertexAttribPointer(aPosition,3,GLES20.GL_FLOAT,false,stride,offset);
	}

	/**
	 * One float per vertex becomes the fragment alpha, while the color stays fixed at black.
	 */
	public void set_aAlpha(int stride,int offset){
		GLES20.glEnableVertexAttribArray(aAlpha);
		GLES20.glVertexAttribPointer(aAlpha,1,GLES20.GL_FLOAT,false,stride,offset);
	}

	public void release(){
		GLES20.glDisableVertexAttribArray(aPosition);
		GLES20.glDisableVertexAttribArray(aAlpha);
	}
}
