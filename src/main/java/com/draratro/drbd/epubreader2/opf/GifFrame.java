package com.draratro.drbd.epubreader2.opf;

/**
 * One image of an animated GIF: its place on the canvas, its own colour table if it has one,
 * its transparency, delay and disposal, and where its LZW data starts in the file.
 */
public final class GifFrame {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean interlaced;
    /** Disposal method: 0/1 keep, 2 clear to transparent, 3 restore what was there before. */
    public int dispose;
    public boolean hasTransparency;
    /**
     * Set from the control extension even when hasTransparency is false.
     */
    public int transparentIndex;
    /**
     * Never below 20 for a frame with a control extension, and 0 for one without.
     */
    public int delayMs;
    public int[] localColorTable;
    /** Offset of the LZW minimum code size byte in the file. */
    public int dataStart;
}
