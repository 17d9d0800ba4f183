/*
 * Contract for internal link tap areas, adding access to their href.
 */
package com.draratro.drbd.epubreader2.taparea;

public interface IEpubTapAreaInternalLink extends IEpubTapArea {
	public String getHref();
}
