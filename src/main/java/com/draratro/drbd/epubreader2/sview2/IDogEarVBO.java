/*
 * Extends VertexData with width and height, which setSize sets together, plus a startIndex
 * accessor beside the inherited bind, unbind and buffer methods.
 */
package com.draratro.drbd.epubreader2.sview2;

import java.nio.FloatBuffer;

import app.gl.VertexData;

public interface IDogEarVBO extends VertexData {

    @Override
    void	bind();
    @Override
    int		counts();
    float	height();
    @Override
    void	setData( FloatBuffer buffer, int startIndex, int counts );
    void	setSize( float width, float height );
    int		startIndex();
    @Override
    int		stride();
    @Override
    void	unbind();

    float	width();
}
