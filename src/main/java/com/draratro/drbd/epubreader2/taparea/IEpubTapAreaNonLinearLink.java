/*
 * Contract for non-linear link tap areas, adding access to their href.
 */
package com.draratro.drbd.epubreader2.taparea;

public interface IEpubTapAreaNonLinearLink extends IEpubTapArea {
	public String getHref();
}
