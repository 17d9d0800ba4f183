/*
 * Draws one link area of a page, using a matrix and a link color that are each read from an array
 * at an offset.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.graphics.RectF;

import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

public interface IDrawUtils {
    void drawLink(float matrix[], int matrixOffset, RectF rc, ISv2Area area, int pageIndex, int pageCount, float linkColor[], int linkColorOffset);

}
