/*
 * Handles a widget whose saved state is pending. It first cancels the widget's current update
 * alarm. Without Wi-Fi, and before the update time has passed, it returns the fallback banners and
 * stays pending. Otherwise it tries a dynamic fetch and saves the next state through the shared
 * state context: updated on success, and retrying or pending on failure. Each branch then
 * schedules one follow-up alarm. Errors from saving state or setting alarms are logged, not
 * thrown, so the method always returns its list, which is null if the fallback also gave null.
 */
package com.draratro.drbd.reader.widget.readerstore.widgetstates;

import android.content.Context;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.configuration.ConfigFactory;
import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.utils.AlarmUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.DateTimeUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.NetworkUtils;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidgetException;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidgetInterface;

import java.util.List;

/*
 * This is the intermediate state right after the Banner Update is pending from Alarm.
 */
public class WidgetStateBannerUpdatePending extends WidgetState {

    public WidgetStateBannerUpdatePending(WidgetStateContext context) {
        super(context);
    }

    @Override
    public List<BannerItemModel> getBanners(ReaderWidgetInterface readerWidget) {
        Context context = stateContext.getCurrentContext();
        List<BannerItemModel> list;
        // Cancels the widget's current update alarm before any branch below schedules the next
        // one.
        AlarmUtils.cancelUpdateAlarm(stateContext.getCurrentContext(), readerWidget.getId());
        long currentTime = DateTimeUtils.getCurrentTime();
        boolean pastUpdateTime = readerWidget.isPastUpdateTime(currentTime);
        // The network is skipped only when both hold: no Wi-Fi and the update time not yet past.
        // With Wi-Fi, or once the update time has passed, a dynamic fetch is attempted.
        if (!NetworkUtils.isWiFiConnected(context) && !pastUpdateTime) {
            list = readerWidget.getDefaultBannerFetchFailed();
            // A null fallback list is only logged; the null is still returned to the caller.
            if (list == null) {
                Log.e("WidgetStateBannerUpdatePending", "Default Banner Fetch Failed! what to do? Ignoring ... ");
            }
            try {
                stateContext.setWidgetState(WidgetStateId.BS_PENDING);
            } catch (WidgetStateException e) {
                Log.e("WidgetStateBannerUpdatePending", "Caught Exception: " + e.toString(), e);
            }
            // Chooses the alarm from how far away the saved next update is. With a 4h cycle, a
            // saved time 5h ahead gives 5h > 4h and the regular alarm; 3h ahead, or a saved time
            // already past (negative), uses the saved-time alarm.
            long interval = ConfigFactory.getConfiguration().getUpdateCycleMillis();
            long nextUpdate = readerWidget.getSavedNextNetworkUpdateTime() - DateTimeUtils.getCurrentTime();
            try {
                if (nextUpdate > interval) {
                    readerWidget.setNextRegularUpdateAlarm();
                } else {
                    readerWidget.setNextSavedUpdateAlarm();
                }
            } catch (ReaderWidgetException e) {
                Log.e("WidgetStateBannerUpdatePending", "Caught Exception: " + e.toString(), e);
            }
        } else {
            // Check if the fetched update is successful
            list = readerWidget.getDynamicBanner();
            if (list != null) {
                // !!!!!!!!!!!!!! IF THIS UPDATE IS SUCCESSFUL, WE MUST RESET THE SAVED NEXT UPDATE ALARM !!!!!!!!!!!!!
                boolean hasSetNextAlarm = false;
                try {
                    stateContext.setWidgetState(WidgetStateId.BS_UPDATED);
                } catch (WidgetStateException e) {
                    hasSetNextAlarm = true;
                    Log.e("WidgetStateBannerUpdatePending", "Caught Exception: " + e.toString(), e);
                } finally {
                    try {
                        // Runs in finally so the regular alarm is still requested when saving the
                        // updated state failed.
                        readerWidget.setNextRegularUpdateAlarm();
                    } catch (ReaderWidgetException e) {
                        hasSetNextAlarm = true;
                        Log.e("WidgetStateBannerUpdatePending", "Caught Exception: " + e.toString(), e);
                    }
                    if (hasSetNextAlarm) {
                        list = readerWidget.getDefaultBannerFetchFailed();
                        readerWidget.deleteOldBannerData();
                    }
                }  
            } else {
                // Something bad happened
                list = readerWidget.getDefaultBannerFetchFailed();
                if (list == null) {
                    Log.e("WidgetStateBannerUpdatePending", "Default Banner Fetch Failed! what to do? Ignoring ... ");
                }
                // Old banner data is deleted on every failed dynamic fetch, before the state
                // change.
                readerWidget.deleteOldBannerData();
                // Once the update time has passed, the widget moves to retrying with the retry
                // alarm. Before that, it stays pending and waits for the regular alarm.
                if (pastUpdateTime) {
                    // Previous update attempt had finished its time slot
                    // Go back to the retry mode
                    try {
                        stateContext.setWidgetState(WidgetStateId.BS_RETRYING);
                    } catch (WidgetStateException e) {
                        Log.e("WidgetStateBannerUpdatePending", "Caught Exception: " + e.toString(), e);
                    } finally {
                        try {
                            readerWidget.setNextRetryUpdateAlarm();
                        } catch (ReaderWidgetException e) {
                            Log.e("WidgetStateBannerUpdatePending", "Caught Exception: " + e.toString(), e);
                        }
                    }
                } else {
                    // Good to retry
                    try {
                        stateContext.setWidgetState(WidgetStateId.BS_PENDING);
                    } catch (WidgetStateException e) {
                        Log.e("WidgetStateBannerUpdatePending", "Caught Exception: " + e.toString(), e);
                    } finally {
                        try {
                            readerWidget.setNextRegularUpdateAlarm();
                        } catch (ReaderWidgetException e) {
                            Log.e("WidgetStateBannerUpdatePending", "Caught Exception: " + e.toString(), e);
                        }
                    }
                }
            }
        }
        // Null only when the path taken ended with a null fallback list.
        return list;
    }
}
