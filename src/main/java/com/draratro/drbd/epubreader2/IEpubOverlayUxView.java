package com.draratro.drbd.epubreader2;

import com.draratro.drbd.epubreader2.taparea.IEpubTapArea;

import java.util.List;

/**
 * The layer over the page that shows its tap areas and media controls and follows its zoom.
 */
public interface IEpubOverlayUxView {
    void invalidate();

    /**
     * For one pinch the calls come as onScaleBegin, onScale for each step, then onScaleEnd.
     */
    void onScale(IZoomScaleFactor factor);

    void onScaleBegin(IZoomScaleFactor factor);

    void onScaleEnd(IZoomScaleFactor factor);

    void requestLayout();

    /**
     * Call before a new tap area list so the previous page's controllers do not linger.
     */
    void resetAudioControlIndex();

    void setPageScaleFactor(float scaleFactor);

    /**
     * Offset in unscaled units; it is taken off an area's position before the page scale applies.
     */
    void setPinchViewportOffset(float offsetX, float offsetY);

    void setTapAreaList(IEpubPackage epubPackage, int pageIndex, List<IEpubTapArea> tapAreas);

    void showMediaControllerViews(boolean show);
}
