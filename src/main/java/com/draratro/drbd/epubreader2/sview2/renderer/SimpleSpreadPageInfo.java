/*
 * Plain holder for ISpreadPageInfo values; same-package code such as
 * SpreadCenter.getSpreadPageInfo assigns its package-private fields directly, and every getter
 * returns its field unchanged.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

class SimpleSpreadPageInfo implements ISpreadPageInfo {
	int bookmarkPosition;
	int pageLocation;
	int viewType;
	int direction;
	boolean isFistPage;
	boolean isLastPage;
	int lowerPageNumber;
	String lowerCfiStep;	
	int higherPageNumber;
	String higherCfiStep;	
	boolean hasAudioControl;

	/**
	 * Leaves every field at its default of 0, false or null, which is what callers see for any
	 * field that is never assigned.
	 */
	public SimpleSpreadPageInfo() {
	}

	@Override
	public int getBookmarkPosition() {
		return bookmarkPosition;
	}

	@Override
	public int getContentDirection() {
		return direction;
	}

	@Override
	public String getHigherCfiStep() {
		return higherCfiStep;
	}

	@Override
	public int getHigherPageNumber() {
		return higherPageNumber;
	}

	@Override
	public String getLowerCfiStep() {
		return lowerCfiStep;
	}

	@Override
	public int getLowerPageNumber() {
		return lowerPageNumber;
	}

	@Override
	public int getPageLocation() {
		return pageLocation;
	}

	@Override
	public int getViewType() {
		return viewType;
	}

	@Override
	public boolean hasAudioControl() {
		return hasAudioControl;
	}

	@Override
	public boolean isFirstPage() {
		return isFistPage;
	}

	@Override
	public boolean isLastPage() {
		return isLastPage;
	}
}
