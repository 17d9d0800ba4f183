/*
 * Gives access to an ISvDrawingContext.
 */
package com.draratro.drbd.epubreader2.sview;

interface ISvDrawingContextRef {
    ISvDrawingContext getDrawingContext();
}
