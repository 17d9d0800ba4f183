/*
 * Tap area that exposes the link element it was built from.
 */
package com.draratro.drbd.epubreader2.sview.area;

import com.draratro.drbd.epubreader2.opf.ILinkElement;

public interface ISvAreaLink extends ISvArea {
    ILinkElement getLinkElement();
}
