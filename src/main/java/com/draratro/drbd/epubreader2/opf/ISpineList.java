/*
 * The list of spine items for a book, with the manifest item table and base path. It also builds
 * and looks up displayed pages (ISvPage) by CFI, spine index, page id or page number, and reports
 * page direction and page option.
 */
package com.draratro.drbd.epubreader2.opf;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public interface ISpineList extends List<ISpine> {

	/**
	 * Page options share one range: spread on or off (0, 1) and the two OMF layouts (2, 3).
	 */
	@IntDef(value = { kSpreadOff, kSpreadOn, kOmfVertical, kOmfHorizontal })
	@Retention(RetentionPolicy.SOURCE)
	public @interface PageOption {}
	
	public static final int kSpreadOff = 0;
	public static final int kSpreadOn = 1;

	public static final int kOmfVertical = 2;
	public static final int kOmfHorizontal = 3;

	IMediaTable getItemTable();

	String getBasePath();

	ISpine getSpineByCFI(String cfi);

	ISvPage getSvPageByCfi(String cfi);

	ISvPage getSvPageBySpineIndex(int spineIndex);

	int getPageDirection();

	int getPageOption();

	int prevPageId(int pageId);

	int nextPageId(int pageId);

	ISvPage getPageByPageNumber(int pageNumber);

	boolean isReady();

	/**
	 * May throw XmlPullParserException; the callback passed in is an ISetupCallback.
	 */
	boolean setup(ISetupCallback callback) throws XmlPullParserException;

	void updatePageList(int maxPageNumber);

	int getMaxPageNumber();

	ISvPage getPage(int pageId);

	String getCfiByPageId(int pageId);

	/**
	 * Single yes-or-no query, beQuit, passed to setup.
	 */
	public interface ISetupCallback {

		public boolean beQuit();

	}
}
