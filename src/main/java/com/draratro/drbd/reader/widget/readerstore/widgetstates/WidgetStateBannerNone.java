/*
 * Handles a widget's first banner request: it returns the default banners, moves the shared state
 * context to BS_UPDATED and sets the first update alarm, whose time the widget also saves.
 */
package com.draratro.drbd.reader.widget.readerstore.widgetstates;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidgetException;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidgetInterface;

import java.util.List;

public class WidgetStateBannerNone extends WidgetState {

    private static final String TAG = "WidgetStateBannerNone";

    public WidgetStateBannerNone(WidgetStateContext stateContext) {
        super(stateContext);
    }

    @Override
    public List<BannerItemModel> getBanners(ReaderWidgetInterface widget) {

        List<BannerItemModel> BannerItemModelL = widget.getDefaultBanner();
        try {
            stateContext.setWidgetState(WidgetStateId.BS_UPDATED);
        } catch (WidgetStateException wse) {
            Log.e (TAG, "Caught Exception: " + wse.toString(), wse);
        }
        try {
            // Each step has its own catch, so the alarm is still set when the state change fails,
            // and the banners are returned either way.
            widget.setFirstUpdateAlarm();
        } catch (ReaderWidgetException rwe) {
            Log.e (TAG, "Caught Exception: " + rwe.toString(), rwe);
        }
        return BannerItemModelL;
    }
}
