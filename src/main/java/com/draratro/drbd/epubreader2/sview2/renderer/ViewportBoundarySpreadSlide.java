/*
 * Clamps the viewport the same way as the single-page variant, but it asks the current spread, not
 * the current page, whether a previous or next neighbour exists. Only the horizontal limit depends
 * on that spread. The vertical limit still applies when there is no current spread.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

public class ViewportBoundarySpreadSlide implements IViewportBoundary {

	@Override
	public void boundaryCheck(IRootRenderer root,
							  float[] phantomRects,
							  final int fromIndex,
						float lPhLeft,
			float lPhTop,
			float lVpLeft,
						  float lVpTop,
						  IBoundaryCheckCallback callback) {

		float contentsLeft = phantomRects[fromIndex];
		float contentsTop = phantomRects[fromIndex + 1];
		float contentsRight = phantomRects[fromIndex + 2];
		float contentsBottom = phantomRects[fromIndex + 3];
		
		float boundaryLeft = lVpLeft;
		float boundaryTop = lVpTop;

		// When this is null, the horizontal position passes through unchanged.
		ISpreadPage spreadPage = root.getCurrentSpreadPage();
		switch (root.getContentDirection()) {
		case 0:
			if (spreadPage != null) {
				if (spreadPage.prev() == null && boundaryLeft > contentsLeft + root.getViewportWidth() / 2.0f) {
					boundaryLeft = contentsLeft + root.getViewportWidth() / 2.0f;
				}
				// This check compares with the original lVpLeft, so on a spread with no prev or
				// next it wins over the one above.
				if (spreadPage.next() == null && contentsRight - root.getViewportWidth() / 2.0f > lVpLeft) {
					boundaryLeft = contentsRight - root.getViewportWidth() / 2.0f;
				}
			}
			break;
		case 1:
			if (spreadPage != null) {
				if (spreadPage.prev() == null && contentsRight - root.getViewportWidth() / 2.0f > boundaryLeft) {
					boundaryLeft = contentsRight - root.getViewportWidth() / 2.0f; 
				}
				if (spreadPage.next() == null && lVpLeft > contentsLeft + root.getViewportWidth() / 2.0f) {
					boundaryLeft = contentsLeft + root.getViewportWidth() / 2.0f; 
				}
			}
			break;
		}
		
		if (boundaryTop + root.getViewportHeight() / 2.0f < contentsTop) {
			boundaryTop = contentsTop - root.getViewportHeight() / 2.0f;
		}
		// A top more than half the viewport height below contentsBottom is pulled back to
		// contentsBottom plus that half height.
		if (lVpTop - root.getViewportHeight() / 2.0f > contentsBottom) {
			boundaryTop = contentsBottom + root.getViewportHeight() / 2.0f;
		}
		
		callback.onResult(boundaryLeft, boundaryTop);
	}	
}
