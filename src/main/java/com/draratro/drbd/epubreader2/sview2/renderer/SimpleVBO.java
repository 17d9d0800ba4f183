/*
 * Holds a four-vertex quad as interleaved x, y, z, s, t floats in triangle-strip order
 * (left-bottom, left-top, right-bottom, right-top) and uploads it with setData. setSize and
 * setTexCoord rewrite the shared float buffer in place, and commit must follow them to send the
 * changes.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.opengl.GLES20;

import app.gl.FloatBufferUtil;

import java.nio.FloatBuffer;

import app.gl.VertexBuffer;

class SimpleVBO extends VertexBuffer implements ISimpleVBO {
	private FloatBuffer mModelBuffer;

	private SimpleVBO() {
		final float[] MODEL_POINTS = { // { x, y, z, s, t }
				-1.0f, -1.0f, 0.0f, 0.0f, 0.0f, // left-bottom
				-1.0f, 1.0f, 0.0f, 0.0f, 1.0f, // left-top
				1.0f, -1.0f, 0.0f, 1.0f, 0.0f, // rigiht-bottom
				1.0f, 1.0f, 0.0f, 1.0f, 1.0f // right-top
		};

		mModelBuffer = FloatBufferUtil.createFloatBuffer(MODEL_POINTS);

		setData(mModelBuffer, 5, GLES20.GL_STATIC_DRAW);
	}
	
	public static SimpleVBO newInstance() {
		return new SimpleVBO();
	}

	@Override
	public void commit() {
		setData(mModelBuffer, 5, GLES20.GL_STATIC_DRAW);
	}

	/**
	 * Vertex i starts at float 5*i, so its x and y sit at 5i and 5i+1. For example, setSize(-0.5,
	 * 0.5, 0.5, -0.5) makes vertex 0 (-0.5, -0.5) and vertex 3 (0.5, 0.5), and z is left
	 * untouched.
	 */
	@Override
	public void setSize(float left, float top, float right, float bottom) {
		// リニアポジションの変換
		mModelBuffer.put(0, left);
		mModelBuffer.put(1, bottom);

		mModelBuffer.put(5, left);
		mModelBuffer.put(6, top);

		mModelBuffer.put(10, right);
		mModelBuffer.put(11, bottom);

		mModelBuffer.put(15, right);
		mModelBuffer.put(16, top);
	}
	
	/**
	 * Texture s and t sit at 5i+3 and 5i+4: bottom vertices take t2 and top vertices t1, while
	 * left vertices take s1 and right vertices s2.
	 */
	@Override
	public void setTexCoord(float s1, float t1, float s2, float t2) {
		// リニアテクスチャ座標の変換
		mModelBuffer.put(3, s1);
		mModelBuffer.put(4, t2);

		mModelBuffer.put(8, s1);
		mModelBuffer.put(9, t1);

		mModelBuffer.put(13, s2);
		mModelBuffer.put(14, t2);

		mModelBuffer.put(18, s2);
		mModelBuffer.put(19, t1);
	}
}
