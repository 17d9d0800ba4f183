/*
 * Widget provider that, on each update, loads the default banner URL from resources and registers
 * its own class name with WidgetUtils. It then hands the update to the store widget base class.
 */
package com.draratro.drbd.reader.other.jp;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.ReaderStoreWidgetProvider;
import com.draratro.drbd.reader.widget.readerstore.utils.WidgetUtils;

/**
 * AppWidget provider implementation for Reader Store.
 */
public class ReaderAppwidgetProvider extends ReaderStoreWidgetProvider{

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        defaultBannerUrl = context.getString(R.string.store_default_banner_url);

        // Set Widget class name
        String componentClassName = ReaderAppwidgetProvider.class.getName();
        WidgetUtils.setCompopentName(componentClassName);
        Log.d("ReaderStoreWidgetProvider", "set component name: " + componentClassName);
        // Calling super last means the banner URL and the component name are already set when the
        // base class runs its update.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
