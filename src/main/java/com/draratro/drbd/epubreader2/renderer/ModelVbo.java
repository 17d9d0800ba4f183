/*
 * Holds a quad of four vertices in a static GL vertex buffer, stored as interleaved records of
 * position (x,y,z) and texture coordinate (u,v). The getters expose this layout so that attribute
 * pointers can be set from it. setDimensions rewrites x and y to centre a width-by-height quad on
 * the origin and re-uploads the whole array.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.opengl.GLES20;

import app.gl.FloatBufferUtil;

import app.gl.VertexBuffer;

public class ModelVbo extends VertexBuffer {
	private static final int mOffsetOfPosition = 0;
	private static final int mSizeOfPosition = 3;
	// Byte offset of the texture coordinate inside a record
	private static final int mOffsetOfTexCoord = 12;
	private static final int mSizeOfTexCoord = 2;
	private static final int mSizeOfFloat = Float.SIZE / 8;
	/**
	 * Five floats of four bytes each give a 20-byte stride, and the texture coordinate begins
	 * after three floats, at byte 12.
	 */
	private static final int mRecordStride = (mSizeOfPosition+mSizeOfTexCoord)*mSizeOfFloat;
	/**
	 * Vertices run bottom-left, top-left, bottom-right, top-right, an order that forms two
	 * triangles as a strip. v runs from 1 at y=-1 to 0 at y=+1.
	 */
	private float[] mModel = new float[] {
		-1,-1,0,  0,1,  -1,+1,0,  0,0,
		+1,-1,0,  1,1,  +1,+1,0,  1,0
	};

	private ModelVbo(){
		setData(FloatBufferUtil.createFloatBuffer(mModel),mRecordStride,GLES20.GL_STATIC_DRAW);
	}

	public static ModelVbo newInstance(){
		return new ModelVbo();
	}

	public int getOffsetOfPosition() {
		return mOffsetOfPosition;
	}

	public int getSizeOfPosition() {
		return mSizeOfPosition;
	}

	public int getOffsetOfTexCoord() {
		return mOffsetOfTexCoord;
	}

	public int getSizeOfTexCoord() {
		return mSizeOfTexCoord;
	}

	public int getRecordStride() {
		return mRecordStride;
	}

	public int getCountOfPoints() {
		return mModel.length / (mSizeOfPosition+mSizeOfTexCoord);
	}

	/**
	 * Indices 0, 5, 10 and 15 hold the x values of the four records, and 1, 6, 11 and 16 hold the
	 * y values. For example, width 800 and height 600 place the corners at ±400, ±300, while the
	 * texture coordinates stay as they were.
	 */
	public void setDimensions(float width,float height){
		float sx = width / 2;
		float sy = height / 2;
		mModel[0] = -sx;
		mModel[1] = -sy;
		mModel[5] = -sx;
		mModel[6] = +sy;
		mModel[10] = +sx;
		mModel[11] = -sy;
		mModel[15] = +sx;
		mModel[16] = +sy;
		setData(FloatBufferUtil.createFloatBuffer(mModel),mRecordStride,GLES20.GL_STATIC_DRAW);
	}
}
