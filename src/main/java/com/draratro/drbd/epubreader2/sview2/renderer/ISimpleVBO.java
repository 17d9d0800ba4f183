/*
 * Vertex data for a rectangle. setSize sets its two corner points and setTexCoord sets its texture
 * coordinates, and commit is a separate step after those edits.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import java.nio.FloatBuffer;

import app.gl.VertexData;

interface ISimpleVBO extends VertexData {
    @Override
    void bind();
    @Override
    void unbind();
    int startIndex();
    @Override
    int counts();
    @Override
    int stride();
    @Override
    void setData(FloatBuffer data, int offset, int usage);
    void commit();
    void setSize(float x0, float y0, float x1, float y1);
    void setTexCoord(float s0, float t0, float s1, float t1);

    int kPOSITION = 0;
    int kTEXCOORD = 3;

}
