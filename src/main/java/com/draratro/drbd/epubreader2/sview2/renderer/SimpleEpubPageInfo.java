/*
 * Abstract base for page info built from one ISv2PageData. The constructor copies the page number
 * and direction, derives first and last flags from missing neighbour pages, and starts the lower
 * and higher fields empty. Most other IEpubPageInfo getters return a fixed 0, null or false, so
 * only the package-visible fields carry state that subclasses or same-package code can fill in.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.taparea.IEpubTapArea;

import java.util.List;

abstract class SimpleEpubPageInfo implements IEpubPageInfo {
	/**
	 * Package-private so subclasses and same-package code can assign them directly; the getters
	 * return them unchanged.
	 */
	int currentPageNumber; int mLowerPageNum;int mHigherPageNum;
	String mLowerCfi;
	String mHigherCfi;
	boolean bFirstPage;
	boolean bLastPage;
	int mDirection;
	boolean mLowerPageHasBookMark;
	boolean mHigherPageHasBookMark;

	public SimpleEpubPageInfo(ISv2PageData pageData) {
		currentPageNumber = pageData.getPageNumber();
		
		// A page with no previous page data counts as first, and one with no next page data counts
		// as last; a lone page is both.
		bFirstPage = (pageData.prevPageData() == null);
		bLastPage = (pageData.nextPageData() == null);
		
		// The lower and higher slots start empty: null CFI, page 0 and no bookmark.
		mLowerCfi = null;
		mLowerPageNum = 0;
		mLowerPageHasBookMark = false;
		
		mHigherCfi = null;
		mHigherPageNum = 0;
		mHigherPageHasBookMark = false;
		
		mDirection = pageData.getPageDirection();
	}

	@Override
	public int getCurrentPageNumber() {
		return currentPageNumber;
	}

	@Override
	public int getEndIndex() {
		return 0;
	}

	@Override
	public int getErrorCode() {
		return 0;
	}

	/**
	 * Callers get null here, as they also do from both bookmark-list getters, getNextPageCfi,
	 * getSpineIdRef and getTapAreas.
	 */
	@Override
	public String getHigherBookmarkText() {
		return null;
	}

	@Override
	public List<String> getHigherPageBookmarkCfiList() {
		return null;
	}

	@Override
	public boolean getHigherPageHasBookMark() {
		return mHigherPageHasBookMark;
	}

	@Override
	public int getHigherPageNum() {
		return mHigherPageNum;
	}

	@Override
	public String getHigherPageTopCfi() {
		return mHigherCfi;
	}

	@Override
	public int getHistoryLength() {
		return 0;
	}

	@Override
	public String getLowerBookmarkText() {
		return null;
	}

	@Override
	public List<String> getLowerPageBookmarkCfiList() {
		return null;
	}

	@Override
	public boolean getLowerPageHasBookmark() {
		return mLowerPageHasBookMark;
	}

	@Override
	public int getLowerPageNum() {
		return mLowerPageNum;
	}

	@Override
	public String getLowerPageTopCfi() {
		return mLowerCfi;
	}

	@Override
	public String getNextPageCfi() {
		return null;
	}

	@Override
	public int getPageDirection() {
		return mDirection;
	}

	@Override
	public String getSpineIdRef() {
		return null;
	}

	@Override
	public int getStartIndex() {
		return 0;
	}

	@Override
	public List<IEpubTapArea> getTapAreas() {
		return null;
	}

	@Override
	public int getViewType() {
		return 0;
	}

	@Override
	public boolean hasAudioControl() {
		return false;
	}

	@Override
	public boolean isFirstPage() {
		return bFirstPage;
	}

	@Override
	public boolean isInitialInfo() {
		return false;
	}

	@Override
	public boolean isLastPage() {
		return bLastPage;
	}

	/**
	 * Ignores its arguments, so the bookmark flags keep whatever value was last assigned to the
	 * fields.
	 */
	@Override
	public void updateBookmark(boolean lowerPageHasBookmark, boolean higherPageHasBookmark) {
	}
}
