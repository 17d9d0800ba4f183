/*
 * Slide renderer that adds nothing to ISv2SingleRenderer.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

interface ISv2SlideRenderer extends ISv2SingleRenderer {
}
