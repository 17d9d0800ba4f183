/*
 * An area tied to a link element whose href is reported on tap.
 */
package com.draratro.drbd.epubreader2.sview2.area;

import com.draratro.drbd.epubreader2.opf.ILinkElement;

public interface ISv2AreaLink extends ISv2Area {

    ILinkElement getLinkElement();
}
