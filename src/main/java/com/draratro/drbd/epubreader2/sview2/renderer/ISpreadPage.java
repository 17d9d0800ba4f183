/*
 * One spread in a chain linked by next and prev. Each spread holds page data, reports its size and
 * info, and updates, animates, draws and answers taps using the ISv2SpreadRenderer passed in.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

public interface ISpreadPage {
    ISpreadPage next();
    ISpreadPage prev();

    void cleanup();

    boolean isValid();
    ISpreadPageInfo getSpreadPageInfo();
    ISv2PageData getProxyPageData();

    void updateTapArea();

    boolean hasPageData(ISv2PageData pageData);

    void resetAnimation();
    void resetLastTick();
    boolean update(ISv2SpreadRenderer spreadRenderer);
    boolean updateFrame(long tick);
    void draw(ISv2SpreadRenderer spreadRenderer, int matrixIndex, int index, int layerCounts, boolean reverse);
    boolean onTap(ISv2SpreadRenderer spreadRenderer, float x, float y, ISv2Area.ITapCallback callback);

    float getWidth();
    float getHeight();
}
