/*
 * Wraps a GLES2 program that draws geometry in one solid color: each position is multiplied by the
 * projection-view matrix, and every fragment takes the uniform color. With the program in use,
 * callers set the matrix, the color and the position attribute, draw, and then call release to
 * disable the position array again.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import app.gl.GlShaderProgram;

class GLDrawLine extends GlShaderProgram {
	// Shaders
	private static final String vertexShader=
		"precision highp float;\n"+
		"attribute vec4 aPosition;\n"+
		"uniform vec4 uLineColor;\n"+
		"uniform mat4 uPVMatrix;\n"+
		"varying vec4 vColor;\n"+
		"void main(){\n"+
		"    gl_Position = uPVMatrix*aPosition;\n"+
		"    gl_PointSize = 20.0;\n"+
		"    vColor = uLineColor;\n"+
		"}\n";

	private static final String fragmentShader=
		"precision highp float;\n"+
		"varying vec4 vColor;\n"+
		"void main(){\n"+
		"  gl_FragColor = vColor;\n"+
		"}\n";

	// Uniform variables
	private int uPVMatrix;
	private int uLineColor;

	// Attribute variables
	private int aPosition;

	// Sets shaders
	private GLDrawLine(){
		super(vertexShader,fragmentShader);
		// Sets uniform-variables locations.
		uPVMatrix = getUniformLocation("uPVMatrix");
		uLineColor = getUniformLocation("uLineColor");
		// Sets attribute-variable locations.
		aPosition = getAttribLocation("aPosition");
	}

	public static GLDrawLine newInstance(){
		return new GLDrawLine();
	}

	public void set_uPVMatrix(FloatBuffer pvMatrix){
		GLES20.glUniformMatrix4fv(uPVMatrix,1,false,pvMatrix);
	}
	public void set_uLineColor(float r,float g,float b,float a){
		GLES20.glUniform4f(uLineColor,r,g,b,a);
	}
	/**
	 * Reads three floats per vertex from the vertex buffer that is currently bound, with stride
	 * and offset in bytes, so a buffer must be bound before this call.
	 */
	public void set_aPosition(int stride,int offset){
		GLES20.glEnableVertexAttribArray(aPosition);
		GLES20.glVertexAttribPointer(aPosition,3,GLES20.GL_FLOAT,false,stride,offset);
	}

	public void release(){
		GLES20.glDisableVertexAttribArray(aPosition);
	}
}
