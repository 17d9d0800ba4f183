package com.draratro.drbd.epubreader2.sview2.renderer;

/**
 * Easing curve from elapsed fraction to an output fraction.
 */
interface IValueInterpolator {
    /**
     * Maps an elapsed fraction of an animation to an interpolated fraction.
     *
     * @param input elapsed fraction of the animation
     * @return The interpolation value.
     */
    float getInterpolation(float input);

}
