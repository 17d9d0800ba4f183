/*
 * Creates, looks up and disposes ISv2PageData objects. Pages are found by page number, file URI or
 * fragment string. The factory is bound to a package and spine list through setEpubPackage, and it
 * also reports overall sizes and owns the markup store.
 */
package com.draratro.drbd.epubreader2.sview2;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.draratro.drbd.epubreader2.IEpubPackage;

public interface ISv2PageDataFactory {
	@Nullable
	public ISv2PageData get(int pageNumber);

	public ISv2PageData get(Uri fileUri);
	public ISv2PageData get(String fragment);

	public void dispose(ISv2PageData pageData);
	public int getPageIndexFromCfi(String cfi);
	public void setEpubPackage(IEpubPackage epubPackage, ISv2SpineList spineList);

	public void reset();
	public void close();

	public int getTotalViewportHeight();
	public int getMaxPageNumber();

	public ISv2MarkupStore getMarkupStore();

	public boolean initialized();
}
