/*
 * Read-only view of a mask: its id, color, start and end locations, current visibility, and
 * whether it started out visible.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces;

import com.draratro.drbd.mobile.reader.librarycode.reading2.graphics.Color;

public interface IMaskModel {
    Color getColor();

    String getId();

    ILocationModel getLocationEnd();

    ILocationModel getLocationStart();

    boolean isVisible();

    boolean wasInitiallyVisible();
}
