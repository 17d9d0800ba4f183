package com.draratro.drbd.epubreader2.sview2.renderer;

/**
 * page boundaryCheck result data (dx,dy)
 */
public interface IViewportBoundary {

    /**
     * Receives the corrected delta.
     */
    interface IBoundaryCheckCallback {
        void onResult(float dx, float dy);
    }

    /**
     * call boundaryCheck
     * @param rootRenderer DON'T HOLD OBJECT!
     * @param matrix matrix (of viewport scaling + scaling + drawing) for rootRenderer
     * @param offset offset for matrix
     * @param dx page drawing delta x
     * @param dy page drawing delta y
     * @param scaleFactor current scale factor
     * @param lastScaleFactor last scale factor (1 frame ago)
     * @param callback callback object for getting (dx, dy)
     */
    void boundaryCheck(IRootRenderer rootRenderer, float matrix[], int offset, float dx, float dy, float scaleFactor, float lastScaleFactor, IBoundaryCheckCallback callback);
}
