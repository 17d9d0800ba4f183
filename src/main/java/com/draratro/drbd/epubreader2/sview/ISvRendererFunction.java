/*
 * A renderer function whose calls each take the drawing context: draw, step forward or back, the
 * three scale phases, a strict-direction check and a page-change notification.
 */
package com.draratro.drbd.epubreader2.sview;

import com.draratro.drbd.epubreader2.renderer.IRendererFunction;

public interface ISvRendererFunction extends IRendererFunction {
    void draw(ISvDrawingContext drawingContext);

    void nextPosition(ISvDrawingContext drawingContext, boolean forward);

    void scaleBegin(ISvDrawingContext drawingContext, float x, float y, float scaleSpan);

    void scale(ISvDrawingContext drawingContext, float x, float y, float scaleSpan);

    void scaleEnd(ISvDrawingContext drawingContext, float x, float y, float scaleSpan);

    boolean isStrictDirection(ISvDrawingContext drawingContext);

    boolean notifyPageChanged(ISvDrawingContext drawingContext);
}
