/*
 * One displayed page, made of a centre spine item or a left and right pair. It also gives its page
 * id, option, low and high page numbers and lower CFI.
 */
package com.draratro.drbd.epubreader2.opf;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ISvPage {

	/**
	 * These values differ from ISpine's: kSpreadCenter is 1 here but 3 in ISpine.
	 */
	@IntDef(value = {
			kNone, kSpreadCenter, kOmfVertical, kOmfHorizontal })
	@Retention(RetentionPolicy.SOURCE)
	public @interface SvPageOption {}
	
	public static final int kNone = 0;
	public static final int kSpreadCenter = 1;
	public static final int kOmfVertical = 2;
	public static final int kOmfHorizontal = 3;

	public abstract int getPageId();

	public abstract int getPageOption();

	public abstract ISpine getCenterSpine();

	public abstract ISpine getRightSpine();

	public abstract ISpine getLeftSpine();

	public abstract boolean isFirstPage();

	public abstract boolean isLastPage();

	public abstract int getHighPageNumber();

	public abstract String getLowerCfi();

	public abstract void cleanup();

	public abstract int getLowPageNumber();

}
