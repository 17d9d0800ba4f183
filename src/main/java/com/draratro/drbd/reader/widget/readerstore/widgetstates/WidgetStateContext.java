/*
 * Holds the Android context and the widget being processed, and runs one banner update.
 * updateBanner loads the widget for an id and reads its saved state. The matching state object
 * from WidgetStateFactory then produces the banners, and in debuggable builds a notification
 * describes the state. State objects call back into setWidgetState, which saves the new state on
 * the widget that updateBanner stored. updateBanner is synchronized, so updates on one instance do
 * not interleave their use of the shared widget field.
 */
package com.draratro.drbd.reader.widget.readerstore.widgetstates;

import android.content.Context;

import com.draratro.drbd.android.content.pm.PackageTools;
import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.utils.DateTimeUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.NotificationUtils;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidget;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidgetException;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidgetInterface;

import java.util.List;

public class WidgetStateContext {  
    public final Context context;
    /**
     * Replaced on every updateBanner call; until the first call it is null and setWidgetState
     * saves nothing.
     */
    public ReaderWidget widget = null;

    public WidgetStateContext(Context context) {
        this.context = context;
    }

    public Context getCurrentContext() {
        return context;
    }

    /**
     * Wraps the widget's save failure in WidgetStateException so states catch one type. With no
     * widget it only logs and throws nothing.
     */
    public void setWidgetState(WidgetState.WidgetStateId newState) throws WidgetStateException {
        if (widget == null) {
            // This should never happen i.e. the caller of This MUST have instantiated 'widget'
            Log.e("WidgetStateContext", "mWidget not instantiated yet! Wrong path! Check!!");
        } else {
            try {
                widget.saveWidgetState(newState);
            } catch (ReaderWidgetException e) {
                throw new WidgetStateException(e);
            }
        }
    }

    private void throwNotification(WidgetState.WidgetStateId currentState, String timeStamp) {
        // Runs after getBanners, so the saved state it reads is the one stored on exit, shown next
        // to the state the update started in.
        if (PackageTools.isDebuggable()) {
            int widgetId = widget.getId();
            long savedUpdateTime = widget.getSavedNextNetworkUpdateTime();
            WidgetState.WidgetStateId savedState = widget.getSavedWidgetState();
            String savedTimeStamp = DateTimeUtils.getReadableTime(context, savedUpdateTime);
            String updateType = widget.getBannerUpdateType().name();
            String savedStateStr = savedState.name();
            String currentStateStr = currentState.name();
            NotificationUtils.showNotification(context, widgetId, currentStateStr, timeStamp, updateType, savedStateStr, savedTimeStamp);
        }
    }

    public synchronized List<BannerItemModel> updateBanner(int widgetId) {
        widget = new ReaderWidget(widgetId, context);
        WidgetState.WidgetStateId state = widget.getSavedWidgetState();
        // For Debugging purposes
        String timeStamp = DateTimeUtils.getReadableTime(context, System.currentTimeMillis());
        Log.i("WidgetStateContext", "getBanners() for widgetId: " + widgetId + " at state: " + state);
        // A new state object is built on each call from the saved state id, with this context
        // passed in so it can save the next state.
        List<BannerItemModel> banners = WidgetStateFactory.get(state, this).getBanners(widget);
        throwNotification(state, timeStamp);
        return banners;
    }

    /**
     * Builds a separate widget that is not stored in the widget field, so setWidgetState never
     * sees it.
     */
    public static ReaderWidgetInterface getReaderWidgetInstance(int appWidgetId, Context context) {
        return new ReaderWidget(appWidgetId, context);
    }
}
