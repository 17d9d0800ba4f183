/*
 * Clamps a proposed viewport centre against the current page rectangle for horizontal paging and
 * always passes the result to the callback. With a zero page width or height, x and y go back
 * unchanged.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import com.draratro.drbd.epubreader2.sview2.ISv2PageData;

import logging.Logger2;

public class ViewportBoundaryOmfHorizontal implements IViewportBoundary {

	@Override
	public void boundaryCheck(IRootRenderer rootRenderer, float[] pageRectArray, int pageRectOfs, float pageWidth, float pageHeight, float x, float y,
			IViewportBoundary.IBoundaryCheckCallback callback) {
		do {
			if(pageWidth == 0 || pageHeight == 0) break;
			
			float left = pageRectArray[pageRectOfs];
			float top = pageRectArray[pageRectOfs+1];
			float right = pageRectArray[pageRectOfs+2];
			float bottom = pageRectArray[pageRectOfs+3];
			
			ISv2PageData pageData = rootRenderer.getCurrentPageData();
			
			// Uses half a page as the margin. With left −1 and page width 2, a first page in
			// direction 0 caps x at 0, so x = 0.5 becomes 0.
			float marginX = pageWidth/2.0f;
			int contentDirection = rootRenderer.getContentDirection();
			// 判定はいずれも補正前の座標で行う
			float newX = x;
			if(contentDirection == 0) {
				if(pageData != null && pageData.isFirstPage()) {
					if(left+marginX < x) {
						newX = left+marginX;
					}

					Logger2.InstantLog(left, marginX, x, newX);
				}
				// If a page is both first and last, this check runs after the first-page one, and
				// its value wins.
				if(pageData != null && pageData.isLastPage() ) {
					if(right-marginX > x) {
						newX = right-marginX;
					}
				}
			}
			else if(contentDirection == 1) {
				if(pageData != null && pageData.isFirstPage()) {
					if(right-marginX > x) {
						newX = right-marginX;
					}
				}
				if(pageData != null && pageData.isLastPage() ) {
					if(left+marginX < x) {
						newX = left+marginX;
					}
				}
			}
			x = newX;
			
			float newY = y;
			// Raises y to at least top − h/2 and lowers it to at most bottom + h/2, where h is the
			// viewport height; the second assignment wins when both apply.
			if(y+rootRenderer.getViewportHeight()/2 < top) {
				newY = top - rootRenderer.getViewportHeight()/2;
			}
			if(y-rootRenderer.getViewportHeight()/2 > bottom) {
				newY = bottom + rootRenderer.getViewportHeight()/2;
			}
			y = newY;
		}
		while(false);

		callback.onResult(x, y);
	}
}
