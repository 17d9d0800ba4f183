/*
 * Marker contract for image tap areas; it adds nothing to the base.
 */
package com.draratro.drbd.epubreader2.taparea;

public interface IEpubTapAreaImage extends IEpubTapArea {

}
