/*
 * Vertex buffer contract for a page quad that is sized to the document and adjusted by a zoom
 * factor. Texture coordinates are set as a rectangle or from an array, and applyTexCoord then
 * applies them.
 */
package com.draratro.drbd.epubreader2.renderer;

import com.draratro.drbd.epubreader2.ZoomScaleFactor;

import java.nio.FloatBuffer;

import app.gl.VertexData;

public interface IScaledVBO extends VertexData {
	void setScaleFactor(ZoomScaleFactor scaleFactor);
	void setup(float documentWidth,float documentHeight);
	void setTexCoord(float left,float top,float right,float bottom);
	void setTexCoord(float[] texCoord,int offsetOfTexCoord);
	void applyTexCoord();
	
	@Override
	void setData(FloatBuffer data,int recordstride,int usage);
	
	@Override
	void bind();
	
	@Override
	void unbind();
	
	@Override
	int stride();
	
	int startIndex();

	@Override
	int counts();
}
