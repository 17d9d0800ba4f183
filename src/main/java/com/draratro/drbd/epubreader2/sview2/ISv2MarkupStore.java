/*
 * Adds per-page marked state to the general markup store, read and written through ISv2PageData.
 */
package com.draratro.drbd.epubreader2.sview2;

import com.draratro.drbd.epubreader2.IEpubMarkupStore;

public interface ISv2MarkupStore extends IEpubMarkupStore {

	public boolean isMarked(ISv2PageData currentPageData);

	public void mark(ISv2PageData currentPageData, boolean b);

}
