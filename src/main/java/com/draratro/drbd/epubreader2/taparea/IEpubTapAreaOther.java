/*
 * Marker contract for the catch-all tap area; it adds nothing.
 */
package com.draratro.drbd.epubreader2.taparea;

public interface IEpubTapAreaOther extends IEpubTapArea {
}
