package com.draratro.drbd.epubreader2;

/**
 * A scale and the offset that goes with it.
 */
public interface IScaleCoordinates {
    /**
     * The offsets belong with scaleFactor and are read together with it.
     */
    float offsetX();

    float offsetY();

    float scaleFactor();
}
