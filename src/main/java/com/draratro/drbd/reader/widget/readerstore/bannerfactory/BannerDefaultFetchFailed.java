/*
 * Fallback banner source that builds one item from the bundled default drawable and the default
 * store URL read from BannerPreferences, and never reports new content.
 */
package com.draratro.drbd.reader.widget.readerstore.bannerfactory;

import android.content.Context;

import com.draratro.drbd.reader.widget.readerstore.R;
import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.persistence.BannerPreferences;
import com.draratro.drbd.reader.widget.readerstore.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class BannerDefaultFetchFailed implements Banner {

	@Override
	public List<BannerItemModel> get(Context context, int widgetId) {

		
		// Create the item with default image and default Store URL
		List<BannerItemModel> banners = new ArrayList<BannerItemModel>();
		BannerItemModel bannerItemModel = new BannerItemModel();
		bannerItemModel.setBitmap(BitmapUtils.getBitmap(context.getResources(), 
				R.drawable.banner_default));
		bannerItemModel.setUrl(BannerPreferences.getDefaultBannerUrl(context));
		// The list always holds exactly this one item, so the widget factory's getCount reports 1
		// for it.
		banners.add(bannerItemModel);
		
		return banners;
			
	}

	@Override
	public boolean isNewContent() {
		return false;
	}
}
