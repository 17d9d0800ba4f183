/*
 * Banner source for the initial state: get does nothing and returns null, and isNewContent is
 * always false.
 */
package com.draratro.drbd.reader.widget.readerstore.bannerfactory;

import android.content.Context;

import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;

import java.util.List;

public class BannerInitial implements Banner {

	
	@Override
	public List<BannerItemModel> get(Context context, int widgetId) {
		// Init State has no processing here
		return null;
	}

	@Override
	public boolean isNewContent() {
		return false;
	}

}
