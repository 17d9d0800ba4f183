/*
 * A Queue of ISvCommand with its own execute taking a drawing context.
 */
package com.draratro.drbd.epubreader2.sview;

import java.util.Queue;

interface ISvCommandQueue extends Queue<ISvCommand> {
    void execute(ISvDrawingContext drawingContext);
}
