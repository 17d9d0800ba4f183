/*
 * Spread made of a left page and a right page, each with its own page data and rectangle.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.graphics.RectF;

import com.draratro.drbd.epubreader2.sview2.ISv2PageData;

interface ISpreadLeftRight extends ISpreadPage {
    ISv2PageData getLeftPageData();
    RectF getLeftRect();
    ISv2PageData getRightPageData();
    RectF getRightRect();
}
