/*
 * Handles a widget whose saved state is updated. After cancelling its current alarm, it fetches
 * fresh banners when the time is inside the preferred slot or past the update time. Otherwise it
 * returns the last stored (static) banners, keeps the updated state and picks the next alarm,
 * falling back to a fetch when nothing is stored. The fetch helper saves updated with a regular
 * alarm on success. On failure it returns the fallback banners, deletes old data and picks
 * retrying or pending from the retry configuration. Errors saving state or setting alarms are only
 * logged.
 */
package com.draratro.drbd.reader.widget.readerstore.widgetstates;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.configuration.ConfigFactory;
import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.utils.AlarmUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.DateTimeUtils;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidgetException;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidgetInterface;

import java.util.List;

/*
 * This is the intermediate state right after the Banner Update is finished from Alarm.
 */
public class WidgetStateBannerUpdated extends WidgetState {

    public WidgetStateBannerUpdated(WidgetStateContext context) {
        super(context);
    }

    @Override
    public List<BannerItemModel> getBanners(ReaderWidgetInterface readerWidget) {
        List<BannerItemModel> list;
        // Cancels the widget's current update alarm before either path schedules the next one.
        AlarmUtils.cancelUpdateAlarm(stateContext.getCurrentContext(), readerWidget.getId());
        long currentTime = DateTimeUtils.getCurrentTime();
        boolean duringPreferredTimeSlot = readerWidget.isWithinPreferredTimeSlot(currentTime);
        boolean pastUpdateTime = readerWidget.isPastUpdateTime(currentTime);
        // Either condition is enough to force a fetch; only outside the preferred slot and before
        // the update time are stored banners reused.
        if(duringPreferredTimeSlot || pastUpdateTime) {
            list = attemptDynamicBannerFetch(readerWidget);
        } else {
            // Return the last loaded banners
            list = readerWidget.getStaticBanner();
            // With no stored banners it returns straight from the fetch, skipping the state save
            // and alarm choice below; the fetch helper does both itself.
            if (list == null) {
                Log.e("WidgetStateBannerUpdated", "Static Banner(Last fetched banners) not found! Attempting dynamic banner fetch!");
                return attemptDynamicBannerFetch(readerWidget);
            }
            try {
                stateContext.setWidgetState(WidgetStateId.BS_UPDATED);
            } catch (WidgetStateException e) {
                Log.e("WidgetStateBannerUpdated", "Caught Exception: " + e.toString(), e);
            }
            // Compares the time left until the saved next update with one update cycle. With a 4h
            // cycle, 5h left gives the regular alarm; 2h left, or a saved time already past, gives
            // the saved-time alarm.
            long interval = ConfigFactory.getConfiguration().getUpdateCycleMillis();
            long nextUpdate = readerWidget.getSavedNextNetworkUpdateTime() - DateTimeUtils.getCurrentTime();
            try {
                if (nextUpdate > interval) {
                    readerWidget.setNextRegularUpdateAlarm();
                } else {
                    readerWidget.setNextSavedUpdateAlarm();
                }
            } catch (ReaderWidgetException e) {
                Log.e("WidgetStateBannerUpdated", "Caught Exception: " + e.toString(), e);
            }
        }
        return list;
    }

    /**
     * Shared by the slot path and the missing-static path. Each outcome saves one state and
     * requests one alarm, in finally so the alarm is set even if saving state fails.
     */
    private List<BannerItemModel> attemptDynamicBannerFetch(ReaderWidgetInterface readerWidget) {
        List<BannerItemModel> list;
        list = readerWidget.getDynamicBanner();
        if (list != null) {
            try {
                stateContext.setWidgetState(WidgetStateId.BS_UPDATED);
            } catch (WidgetStateException e) {
                Log.e("WidgetStateBannerUpdated", "Caught Exception: " + e.toString(), e);
            } finally {
                try {
                    readerWidget.setNextRegularUpdateAlarm();
                } catch (ReaderWidgetException e) {
                    Log.e("WidgetStateBannerUpdated", "Caught Exception: " + e.toString(), e);
                }
            }
        } else {
            list = readerWidget.getDefaultBannerFetchFailed();
            if (list == null) {
                Log.e("WidgetStateBannerUpdated", "Default Banner Fetch Failed! Something grossly wrong!");
            }
            readerWidget.deleteOldBannerData();
            // Retrying is chosen only when interval times count is positive. For example, 30000 ms
            // × 3 = 90000 > 0 gives retrying; a zero count or zero interval makes the widget wait
            // as pending for the next regular cycle.
            int retryCount = ConfigFactory.getConfiguration().getMaxUpdateRetryCount();
            if (ConfigFactory.getConfiguration().getUpdateRetryInterval() * retryCount > 0) {
                // Set Next alarm in terms of Real Retry Time
                try {
                    stateContext.setWidgetState(WidgetStateId.BS_RETRYING);
                } catch (WidgetStateException e) {
                    Log.e("WidgetStateBannerUpdated", "Caught Exception: " + e.toString(), e);
                } finally {
                    try {
                        readerWidget.setNextRetryUpdateAlarm();
                    } catch (ReaderWidgetException e) {
                        Log.e("WidgetStateBannerUpdated", "Caught Exception: " + e.toString(), e);
                    }
                }
            } else {
                // Good to retry after some cycle time
                try {
                    stateContext.setWidgetState(WidgetStateId.BS_PENDING);
                } catch (WidgetStateException e) {
                    Log.e("WidgetStateBannerUpdated", "Caught Exception: " + e.toString(), e);
                } finally {
                    try {
                        readerWidget.setNextRegularUpdateAlarm();
                    } catch (ReaderWidgetException e) {
                        Log.e("WidgetStateBannerUpdated", "Caught Exception: " + e.toString(), e);
                    }
                }
            }
        }
        return list;
    }
}
