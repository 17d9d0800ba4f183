/*
 * Draws a link highlight rectangle. Each call refills one shared vertex buffer, and the link
 * shader then reads positions and texture coordinates from it and draws a triangle strip.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

/**
 * 描画ユーティリティ.
 * @see IDrawUtils
 */
public class DrawUtils implements IDrawUtils {
    private IAreaVBO areaVBO;
    private IDrawLinkProgram drawLinkProgram;

    private DrawUtils(Context context) {
        areaVBO = new AreaVBO();
        drawLinkProgram = DrawLinkProgram.newInstance(context);
    }

    /**
     * インスタンス生成.
     * @param context コンテキスト
     * @return インスタンス
     */
    public static DrawUtils newInstance(Context context) {
        return new DrawUtils(context);
    }

    @Override
    public void drawLink(float[] pvMatrix, int offset,
                         RectF pageArea, ISv2Area sv2Area,
                         int linkType, int type, float[] color, int colorOffset) {
        // Each call overwrites the shared buffer. The bind must come before the attribute setters,
        // because their offsets point into whichever buffer is bound at that moment.
        areaVBO.setArea(pageArea, sv2Area, linkType, type);
        areaVBO.bind();

        drawLinkProgram.useProgram();
        drawLinkProgram.set_uPVMatrix(pvMatrix, offset);
        drawLinkProgram.set_aPosition(areaVBO.stride(), 0);
        // Texture coordinates start 3 floats into each vertex, right after the 3-float position.
        drawLinkProgram.set_aTexCoord(areaVBO.stride(), 3);
        drawLinkProgram.set_uColor(color, colorOffset);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, areaVBO.counts());

        drawLinkProgram.release();

        areaVBO.unbind();
    }
}
