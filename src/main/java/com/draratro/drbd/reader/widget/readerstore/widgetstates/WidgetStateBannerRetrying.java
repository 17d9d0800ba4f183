package com.draratro.drbd.reader.widget.readerstore.widgetstates;

import android.content.Context;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.configuration.BaseConfiguration;
import com.draratro.drbd.reader.widget.readerstore.configuration.ConfigFactory;
import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.utils.AlarmUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.DateTimeUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.NetworkUtils;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidgetException;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidgetInterface;

import java.util.List;

public class WidgetStateBannerRetrying extends WidgetState {

    private static final String TAG = "WidgetStateBannerRetrying";

    public WidgetStateBannerRetrying(WidgetStateContext stateContext) {
        super(stateContext);
    }

    @Override
    public List<BannerItemModel> getBanners(ReaderWidgetInterface rwi) {
        List<BannerItemModel> BannerItemModelL = null;
        
        /**
         * Retrying State: Retrying (to get new banners) Behaviour: 
         * 1. Not yet past the update time and no Wi-Fi: the retry count is kept and the alarm is set again.
         * 2. Otherwise the new banners are fetched, 
         *         BANNER FETCH SUCCESSFUL: 
         *         1. Keep the time of pick up    
         *         2. Reset the retry count and set the regular update alarm
         *         3. If saving fails, fall back to the default banners
         *         
         *         BANNER FETCH FAILED: 
         *         1. Show the default banners and delete the older banner data
         *         2. If count < maximum retry count : continue retrying: save the count and set the retry alarm
         *         3. Else: Quit retrying: reset the count, go to pending and set the regular update alarm
         */
        
        Context context = stateContext.getCurrentContext();
        // The pending alarm is cancelled first, because every branch below schedules a fresh one.
        AlarmUtils.cancelUpdateAlarm(context, rwi.getId());
        // This counts the current attempt. A saved count of 2 makes this attempt 3, and with a
        // maximum of 3 the widget stops retrying and goes to pending.
        int retryCount = rwi.getSavedRetryCount() + 1;
        
        BaseConfiguration config = ConfigFactory.getConfiguration();
        int maxRetryCount = config.getMaxUpdateRetryCount();
        boolean pastUpdateTime = rwi.isPastUpdateTime(DateTimeUtils.getCurrentTime());

        boolean networkConnected = NetworkUtils.isWiFiConnected(context);

        // Any connection is not enough; outside the due time, only Wi-Fi triggers a fetch.
        if (pastUpdateTime || networkConnected) {
            Log.i(TAG, "Retry Number: " + retryCount + ": fetching banners");
            // the update time is past or Wi-Fi is connected, so try to pick up new banners
            BannerItemModelL = rwi.getDynamicBanner();
            if (BannerItemModelL != null) {
                // banners have been successfully fetched                   
                // if saving the state or setting the alarm fails, the default banners are used instead
                boolean useDefaultBanner = false;
                try {
                    rwi.saveLastNetworkUpdateTime(DateTimeUtils.getCurrentTime());
                    rwi.saveRetryCount(0);
                    // Runs only if both saves succeed; an earlier exception skips the state
                    // change.
                    stateContext.setWidgetState(WidgetStateId.BS_UPDATED);
                } catch (WidgetStateException wse) {
                    useDefaultBanner = true;
                    Log.e (TAG, "Caught Exception: " + wse.toString(), wse);
                } catch (ReaderWidgetException rwe) {
                    useDefaultBanner = true;
                    Log.e (TAG, "Caught Exception: " + rwe.toString(), rwe);
                } finally {
                    // The regular update alarm is set in any case
                    try {
                        rwi.setNextRegularUpdateAlarm();
                    } catch (ReaderWidgetException rwe) {
                        useDefaultBanner = true;
                        Log.e (TAG, "Caught Exception: " + rwe.toString(), rwe);
                    }                   
                    if (useDefaultBanner) {
                        BannerItemModelL = rwi.getDefaultBannerFetchFailed();
                        // This clears the saved hash as well, so the next fetch treats the content
                        // as new.
                        rwi.deleteOldBannerData();
                    }
                }
            } else {
                // fetching banners failed
                BannerItemModelL = rwi.getDefaultBannerFetchFailed();
                if (BannerItemModelL == null) {
                    Log.e (TAG, "Default Banner Fetch Failed! what to do? Ignoring ... ");
                }
                // we first delete all older files
                rwi.deleteOldBannerData();                    
                // The count is saved only while continuing; stopping resets it to zero, so a later
                // retry cycle starts from 1 again.
                if (retryCount < maxRetryCount) {
                    // we continue the retry process 
                    try {
                        stateContext.setWidgetState(WidgetStateId.BS_RETRYING);
                        rwi.saveRetryCount(retryCount);
                    } catch (WidgetStateException wse) {
                        Log.e (TAG, "Caught Exception: " + wse.toString(), wse);
                    } catch (ReaderWidgetException rwe) {
                        Log.e (TAG, "Caught Exception: " + rwe.toString(), rwe);                                            
                    } finally {
                        // The retry alarm is set in any case
                        try {
                            rwi.setNextRetryUpdateAlarm();
                        } catch (ReaderWidgetException rwe) {
                            Log.e (TAG, "Caught Exception: " + rwe.toString(), rwe);
                        } 
                    }
                } else {
                    // we stop retrying 
                    try {
                        rwi.saveRetryCount(0);
                        stateContext.setWidgetState(WidgetStateId.BS_PENDING);
                    } catch (WidgetStateException wse) {
                        Log.e (TAG, "Caught Exception: " + wse.toString(), wse);
                    } catch (ReaderWidgetException rwe) {
                        Log.e (TAG, "Caught Exception: " + rwe.toString(), rwe);
                    } finally {
                        // The regular update alarm is set in any case
                        try {
                            rwi.setNextRegularUpdateAlarm();
                        } catch (ReaderWidgetException rwe) {
                            Log.e (TAG, "Caught Exception: " + rwe.toString(), rwe);
                        }                                               
                    }
                }
            }
        } else {
            Log.i(TAG, "Retry Number: " + retryCount + ": only setting timer for next retry");
            BannerItemModelL = rwi.getDefaultBannerFetchFailed();

            // not yet the time for an update, only set the alarm again
            try {
                stateContext.setWidgetState(WidgetStateId.BS_RETRYING);
                // The count was incremented above for logging only, so the saved value is left as
                // it was.
                rwi.saveRetryCount(retryCount - 1); // we do not increase the count
            } catch (WidgetStateException wse) {
                Log.e (TAG, "Caught Exception: " + wse.toString(), wse);
            } catch (ReaderWidgetException rwe) {
                Log.e (TAG, "Caught Exception: " + rwe.toString(), rwe);
                                        
            } 
            // Read before any new alarm is set; both alarm setters below overwrite this saved
            // time.
            long nextAlarmTime = rwi.getSavedNextNetworkUpdateTime(); 
            long timeToNextAlarm = nextAlarmTime - DateTimeUtils.getCurrentTime();
            long widgetRefreshIntervalMillis = config.getWidgetRefreshIntervalMillis();
            try {
                // a retry alarm if the saved alarm is further away than the refresh interval, else the saved alarm again
                if (timeToNextAlarm > widgetRefreshIntervalMillis) {
                    rwi.setNextRetryUpdateAlarm();                                                
                } else {
                    rwi.setNextSavedUpdateAlarm();
                }
            } catch (ReaderWidgetException rwe) {
                Log.e (TAG, "Caught Exception: " + rwe.toString(), rwe);
            }   
        }
            
        
        return BannerItemModelL;
    }
    
}
