package com.draratro.drbd.epubreader2;

/**
 * An overlay that shows the reader's inner state while debugging.
 */
public interface IDebugMonitor {
    void invalidate();

    void reset();

    /**
     * rgba holds red, green, blue and alpha in that order.
     */
    void setText(String text, float[] rgba);

    void show(boolean show);

    void update(int kind, int value);
}
