/*
 * A unit of work run against an ISvDrawingContext.
 */
package com.draratro.drbd.epubreader2.sview;

interface ISvCommand {

    void execute(ISvDrawingContext drawingContext);
}
