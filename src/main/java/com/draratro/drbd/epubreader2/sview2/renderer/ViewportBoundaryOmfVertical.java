/*
 * Clamps a proposed viewport centre against the current page rectangle for vertical scrolling and
 * always hands the result to the callback. The last page may scroll past its bottom edge by the
 * shared over-scroll length. A zero page size returns x and y unchanged.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.Sv2WebtoonUniqueDataBridge;

public class ViewportBoundaryOmfVertical implements IViewportBoundary {
	
	@Override
	public void boundaryCheck(IRootRenderer rootRenderer, float[] pageRectArray, int pageRectOfs, float pageWidth, float pageHeight, float x, float y,
			IViewportBoundary.IBoundaryCheckCallback callback) {
		do {
			if(pageWidth == 0 || pageHeight == 0) break;
			
			float left = pageRectArray[pageRectOfs];
			float top = pageRectArray[pageRectOfs+1];
			float right = pageRectArray[pageRectOfs+2];
			float bottom = pageRectArray[pageRectOfs+3];
			
			float overScrollLength = Sv2WebtoonUniqueDataBridge.getInstance().getOverScrollLength();
			// Scales the over-scroll length by 2/viewportHeight to match the rectangle's units:
			// 100 over a viewport height of 1000 becomes 0.2.
			overScrollLength = overScrollLength / rootRenderer.getViewportHeight() * 2.0f;

			
			ISv2PageData pageData = rootRenderer.getCurrentPageData();
			
			float marginY = pageHeight/2.0f;
			// 判定はいずれも補正前の座標で行う
			float newY = y;
			if(pageData != null && pageData.isFirstPage()) {
				if(y+marginY < top) {
					newY = top-marginY;
				}
			}
			if(pageData != null && pageData.isLastPage() ) {
				if(y-marginY > bottom+overScrollLength) {
					newY = bottom+marginY+overScrollLength;
				}
			}
			y = newY;
			
			float newX = x;
			// Caps x at left + w/2 and raises it to at least right − w/2, where w is the viewport
			// width; the second assignment wins when both conditions hold.
			if(x-rootRenderer.getViewportWidth()/2 > left) {
				newX = left + rootRenderer.getViewportWidth()/2;
			}
			if(x+rootRenderer.getViewportWidth()/2 < right) {
				newX = right - rootRenderer.getViewportWidth()/2;
			}
			x = newX;
		}
		while(false);

		callback.onResult(x, y);
	}
}
