/*
 * Contract for banner sources: get builds a widget's banner items, and isNewContent reports
 * whether the content is new.
 */
package com.draratro.drbd.reader.widget.readerstore.bannerfactory;

import android.content.Context;

import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;

import java.util.List;

public interface Banner {
	
	List<BannerItemModel> get(Context context, int widgetId);
	boolean isNewContent();
	
}
