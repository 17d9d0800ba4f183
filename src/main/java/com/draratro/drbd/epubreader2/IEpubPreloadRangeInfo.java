package com.draratro.drbd.epubreader2;

/**
 * The spine items the viewer has loaded ahead.
 */
public interface IEpubPreloadRangeInfo {
    /**
     * Both are spine indices, as onUpdatePreloadRange reports them.
     */
    int endIndex();

    int startIndex();
}
