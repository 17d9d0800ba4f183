/*
 * Contract for external link tap areas, adding access to their href.
 */
package com.draratro.drbd.epubreader2.taparea;

public interface IEpubTapAreaExternalLink extends IEpubTapArea {
	public String getHref(); 
}
