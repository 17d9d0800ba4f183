/*
 * Clamps a proposed viewport top-left so it cannot drift far past the content of a single page.
 * The content rectangle is read as four packed floats. The horizontal limit applies only on a page
 * that lacks a previous or next page, and the vertical limit applies on any current page. Both
 * limits are skipped when there is no current page, and the result always goes to the callback.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import com.draratro.drbd.epubreader2.sview2.ISv2PageData;

/* Restrict viewport rectangle inside contents rectangles */
class ViewportBoundarySingleSlide implements IViewportBoundary {

	public ViewportBoundarySingleSlide() {}

	@Override
	public void boundaryCheck(IRootRenderer root,
							  final float[] phantomRects,
							  final int fromIndex,
				float lPhLeft,
			float lPhTop,
			float lVpLeft,
						  float lVpTop,
						  IBoundaryCheckCallback callback) {
		
		float boundaryLeft = lVpLeft;
		float boundaryTop = lVpTop;

		// Left, top, right and bottom come from four consecutive slots starting at fromIndex, so
		// fromIndex + 3 must lie inside the array.
		float contentsLeft = phantomRects[fromIndex];
		float contentsTop = phantomRects[fromIndex + 1];
		float contentsRight = phantomRects[fromIndex + 2];
		float contentsBottom = phantomRects[fromIndex + 3];

		ISv2PageData page = root.getCurrentPageData();
		if (page != null) {
			// Directions 0 and 1 mirror the horizontal rule; any other value leaves the left
			// coordinate untouched.
			switch (root.getContentDirection()) {
			case 0:
				if (page.prevPageData() == null && boundaryLeft > contentsLeft + root.getViewportWidth() / 2.0f) {
					boundaryLeft = contentsLeft + root.getViewportWidth() / 2.0f;
				}
				// This check uses the original lVpLeft, so when the page has neither neighbour it
				// can override the first one. Example: contents 0..1000, width 400 and lVpLeft 300
				// give 200 first, then 800.
				if (page.nextPageData() == null && contentsRight - root.getViewportWidth() / 2.0f > lVpLeft) {
					boundaryLeft = contentsRight - root.getViewportWidth() / 2.0f;
				}
				break;
			case 1:
				if (page.prevPageData() == null && contentsRight - root.getViewportWidth() / 2.0f > boundaryLeft) {
					boundaryLeft = contentsRight - root.getViewportWidth() / 2.0f; 
				}
				if (page.nextPageData() == null && lVpLeft > contentsLeft + root.getViewportWidth() / 2.0f) {
					boundaryLeft = contentsLeft + root.getViewportWidth() / 2.0f; 
				}
				break;
			}
			
			// The viewport centre may not rise above contentsTop. With contentsTop 100 and height
			// 600, any top below -200 becomes -200.
			if (boundaryTop + root.getViewportHeight() / 2.0f < contentsTop) {
				boundaryTop = contentsTop - root.getViewportHeight() / 2.0f;
			}
			if (lVpTop - root.getViewportHeight() / 2.0f > contentsBottom) {
				boundaryTop = contentsBottom + root.getViewportHeight() / 2.0f;
			}
		}
		
		// The callback runs synchronously with either the clamped or the unchanged coordinates.
		callback.onResult(boundaryLeft, boundaryTop);
	}

}
