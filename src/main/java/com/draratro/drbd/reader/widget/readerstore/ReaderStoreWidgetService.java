package com.draratro.drbd.reader.widget.readerstore;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.utils.DateTimeUtils;
import com.draratro.drbd.reader.widget.readerstore.widgetstates.WidgetStateContext;

import java.util.List;

public class ReaderStoreWidgetService extends RemoteViewsService {

	public final String logTag = ReaderStoreWidgetService.class.getSimpleName(); 

	@Override
	// Lifecycle onCreate() to call super()
	public void onCreate() {
		Log.d(logTag, "onCreate()");
		super.onCreate();
	}

	@Override
	// Lifecycle onDestroy() to call super()
	public void onDestroy() {
		Log.d(logTag, "onDestroy()");
		super.onDestroy();
	}

	@Override
	// Each Widget on Home Screen is associated with a RemoteViewsFactory via ViewFactory
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		
		// Without the extra the id is INVALID_APPWIDGET_ID, and the factory still gets built for
		// that id.
		int appWidgetId = intent.getIntExtra
											(AppWidgetManager.EXTRA_APPWIDGET_ID, 
											AppWidgetManager.INVALID_APPWIDGET_ID);
		
		String logMsg = "onGetViewFactory(): appWidgetId: " + appWidgetId;
		Log.i(logTag, logMsg);
		
		return(new ReaderWidgetRemoteViewsFactory(getApplicationContext(), 
										appWidgetId));
	}

	/**
	 * <p>ReaderStoreWidgetRemoteViewsFactory</p>
	 * Each Reader Store Widget on Home Screen is associated to one of these factories via ReaderStoreWidgetService.<br>
	 * It knows its appWidgetId, Context<br>
	 * Store BannerItems for a particular Host App Widget Id and update them by WidgetStateContext.<br>
	 * Create RemoteView for each Banner Item on getViewAt(). <br>
	 * onDestroy(), do cleanup process for the Widget it belongs to.<br> 
	 */
	public class ReaderWidgetRemoteViewsFactory implements RemoteViewsFactory {

		public final Context context;
		public final int appWidgetId;

		public List<BannerItemModel> items;

		/**
		 * Runs the initializer on every factory creation, one per widget instance, so init must
		 * tolerate repeated calls.
		 */
		public ReaderWidgetRemoteViewsFactory(Context context, int widgetAppId) {
			
			this.context = context;
			this.appWidgetId = widgetAppId;
			
			ReaderStoreWidgetInitializer.init(context);
		}

		@Override
		public void onCreate() {
			Log.d(logTag, "onCreate() ReaderWidgetRemoteViewsFactory for Widget ID: " + appWidgetId);
		}

		/**
		 * Requests the Banner's items for this widget from WidgetStateContext
		 * and keeps them as the items of this factory.
		 */
		@Override
		public void onDataSetChanged() {
			
			// Typically downloading the new Banner's content takes place here
			Log.e(logTag, "=========onDataSetChanged START for appWidgetId: " 
					+ appWidgetId + " at: " 
					+ DateTimeUtils.getReadableTime(context, DateTimeUtils.getCurrentTime())
					+ "===========");
			
			// A new WidgetStateContext is built on each refresh. It decides which banner source
			// fills this widget's items.
			WidgetStateContext widgetContext = new WidgetStateContext(context);

			// Replaces the list reference without destroying the previous items. Only onDestroy
			// releases them.
			items = widgetContext.updateBanner(appWidgetId);
		}

		@Override
		public void onDestroy() {
			Log.d(logTag, "onDestroy() " + "ReaderStoreWidgetRemoteViewsFactory for appWidgetId: " + appWidgetId);

			// Memory clean-up
			
			resetWidgetItemsCollection();
			// After this, getCount reports 0 and getViewAt returns null until onDataSetChanged
			// runs again.
			items = null;
		}

		@Override
		public int getCount() {
			
			int itemsCount = 0;
			
			if (items != null) {
				itemsCount = items.size();
			}

			Log.d(logTag, "getCount() appWidgetId: " + appWidgetId + " is " + itemsCount);
			
			return (itemsCount);
		}

		@Override
		// Return RemoteViews for each Banner's Item (including Default One). 
		public RemoteViews getViewAt(int position) {
			
			RemoteViews row = null;

			// Out-of-range or empty positions yield a null row rather than an exception. A
			// negative position is not guarded.
			if (items != null && items.size() != 0 && position < items.size()) {

				// get the BannerItem from List<BannerItem> and built RemoteViews(packageName, layoutId)
				row = new RemoteViews(context.getPackageName(), R.layout.widget_item);
				
				int viewId = R.id.widget_item_image;
				
				row.setImageViewBitmap(viewId, items.get(position).getBitmap());

				// Set up the fill-in intent, to be filled in with the data from BannerItem.
				Bundle extras = new Bundle();
				// The position and store URL travel in the fill-in intent, so a click handler can
				// tell which banner was tapped.
				extras.putInt("com.draratro.drbd.reader.widget.readerstore.EXTRA_ITEM", position);
				extras.putString("com.draratro.drbd.reader.widget.readerstore.EXTRA_ITEM_URL", items.get(position).getUrl()); 

				Intent fillInIntent = new Intent();
				fillInIntent.putExtras(extras);
				
				// Make it possible to distinguish the individual Banner
				// click events.
				row.setOnClickFillInIntent(R.id.widget_item_image,
						fillInIntent);
			}

			return row;
		}

		@Override
		// Widget does not use this method
		public RemoteViews getLoadingView() {
			return (null);
		}


		@Override
		// Have one view type for this Widget App
		public int getViewTypeCount() {
			return (1);
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which shift when the list is replaced, so they are reported as
			// unstable.
			return (false);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The View Model Object of Banner should be released.
		 */
		private void resetWidgetItemsCollection() {
			
			// Each model is destroyed before the list is emptied. Null entries in the list are
			// skipped.
			if (items != null) {
				
				for (BannerItemModel bannerViewModel : items)  {
					if (bannerViewModel != null) {
						bannerViewModel.destroy();
					}
				}
				items.clear();
			}
		}
	}
}
