/*
 * Wraps one widget id and its Context so that the state classes can read and write that widget's
 * saved settings, schedule its update alarms and pick up banners. Each banner getter asks a
 * BannerFactory source for a list and records in bannerUpdateType what kind of list it returned,
 * so getBannerUpdateType reports the result of the most recent getter. Each alarm setter first
 * schedules through AlarmUtils and then saves the returned time as the next network update time,
 * which isPastUpdateTime and setNextSavedUpdateAlarm read back later. The save methods turn
 * BannerPreferencesException into ReaderWidgetException, so callers handle a single exception
 * type.
 */
package com.draratro.drbd.reader.widget.readerstore.widget;

import android.content.Context;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.bannerfactory.Banner;
import com.draratro.drbd.reader.widget.readerstore.bannerfactory.BannerFactory;
import com.draratro.drbd.reader.widget.readerstore.configuration.BaseConfiguration;
import com.draratro.drbd.reader.widget.readerstore.configuration.ConfigFactory;
import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.persistence.BannerPreferences;
import com.draratro.drbd.reader.widget.readerstore.persistence.BannerPreferencesException;
import com.draratro.drbd.reader.widget.readerstore.utils.AlarmUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.DateTimeUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.FileUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.NetworkUtils;
import com.draratro.drbd.reader.widget.readerstore.widgetstates.WidgetState;

import java.util.List;

public class ReaderWidget implements ReaderWidgetInterface {

    private static final String TAG = "ReaderWidget";

    public int widgetId = 0;
    public Context context = null;
    /**
     * Stays NO_BANNER until a banner getter or setBannerUpdateType changes it, and keeps the last
     * value set by any of them.
     */
    public BannerUpdateType bannerUpdateType = BannerUpdateType.NO_BANNER;

    public ReaderWidget(int widgetId, Context context) {
        this.widgetId = widgetId;
        this.context = context;
    }

    @Override
    public void deleteOldBannerData() {
        int widgetId = this.widgetId;
        // Removes the stored files first and then clears the saved MD5, and only logs a
        // preferences failure instead of throwing it like the save methods do.
        FileUtils.deleteAllWidgetFiles(widgetId);
        try {
            BannerPreferences.setLastContentMD5(context, widgetId, null);
        } catch (BannerPreferencesException bpe) {
            Log.e(TAG, "Caught Exception: " + bpe.toString(), bpe);
        }
    }

    @Override
    public BannerUpdateType getBannerUpdateType() {
        return bannerUpdateType;
    }

    @Override
    public List<BannerItemModel> getDefaultBanner() {
        int widgetId = this.widgetId;
        Log.i(TAG, "getDefaultBanner() for WidgetID : " + widgetId);
        List<BannerItemModel> BannerItemModelL = BannerFactory.getBanner(4).get(context,
                widgetId);
        // This uses the same factory source as getDefaultBannerFetchFailed; the two methods differ
        // only in the update type they record, NO_BANNER here and DEFAULT_BANNER there.
        setBannerUpdateType(BannerUpdateType.NO_BANNER);
        return BannerItemModelL;
    }

    @Override
    public List<BannerItemModel> getDefaultBannerFetchFailed() {
        int widgetId = this.widgetId;
        Log.i(TAG, "getDefaultBannerFetchFailed() for WidgetID : " + widgetId);
        List<BannerItemModel> BannerItemModelL = BannerFactory.getBanner(4).get(context,
                widgetId);
        setBannerUpdateType(BannerUpdateType.DEFAULT_BANNER);
        return BannerItemModelL;
    }

    @Override
    public List<BannerItemModel> getDynamicBanner() {
        List<BannerItemModel> BannerItemModelL = null;
        int widgetId = this.widgetId;
        Log.i(TAG, "getDynamicBanner() for WidgetID : " + widgetId);

        Context context = this.context;
        // With no connection, nothing is fetched, the method returns null, and the recorded update
        // type stays unchanged.
        if (NetworkUtils.isConnected (context)) {
            Banner networkBanner = BannerFactory.getBanner(2);
            BannerItemModelL = networkBanner.get(context, widgetId);                    
            if (BannerItemModelL != null) {
                setBannerUpdateType(BannerUpdateType.STORENEW_BANNER);
            } else {
                // no banners from the server: if the content is not new, show the last stored banners,
                // otherwise return nothing
                boolean newContent = networkBanner.isNewContent();
                // A null list with new content means the fetch failed, so the method returns null
                // and leaves the type unchanged; a null list with unchanged content falls back to
                // the stored banners.
                if (newContent == false) {
                    BannerItemModelL = getStaticBanner();
                    // getStaticBanner has just recorded STORELAST_BANNER, so this call has to
                    // follow it to report the result as STORESAME_BANNER.
                    setBannerUpdateType(BannerUpdateType.STORESAME_BANNER);
                }
            }
        }
        return BannerItemModelL;
    }

    @Override
    public int getId() {
        return widgetId;
    }

    @Override
    public long getSavedLastNetworkUpdateTime() {
        return BannerPreferences.getLastNetworkUpdateTime(context, widgetId);
    }

    @Override
    public long getSavedNextNetworkUpdateTime() {
        return BannerPreferences.getNextNetworkUpdateTime(context, widgetId);
    }

    @Override
    public int getSavedRetryCount() {
        return BannerPreferences.getRetryCount(context, widgetId);
    }
    
    @Override
    public WidgetState.WidgetStateId getSavedWidgetState() {
        String state = BannerPreferences.getWidgetState(context, widgetId);
        // The saved value is a string written by saveWidgetState with toString, and it is turned
        // back into the enum here.
        return WidgetState.WidgetStateId.toStateEnum(state);
    }

    @Override
    public List<BannerItemModel> getStaticBanner() {
        int widgetId = this.widgetId;
        Log.i(TAG, "getStaticBanner() for WidgetID : " + widgetId);
        List<BannerItemModel> BannerItemModelL = BannerFactory.getBanner(1).get(context,
                widgetId);
        setBannerUpdateType(BannerUpdateType.STORELAST_BANNER);
        return BannerItemModelL;
    }

    @Override
    public boolean isPastUpdateTime(long currentTime) {
        long tentativeNextUpdateTime = getSavedNextNetworkUpdateTime();
        // The comparison is strict, so a time equal to the saved one does not count as past: with
        // 1000 saved, a current time of 1000 gives false and 1001 gives true.
        boolean isPast = (currentTime > tentativeNextUpdateTime);
        Log.d(TAG, "isPastUpdateTime() for widgetID:: " + widgetId + " for current time: " + DateTimeUtils.getReadableTime(context, currentTime) + " is : " + isPast);
        return isPast;
    }

    @Override
    public boolean isWithinPreferredTimeSlot(long currentTime) {
        BaseConfiguration config = ConfigFactory.getConfiguration();
        long startTime = config.getPreferredUpdateStartTimeMillis();
        // Both ends of the slot are inclusive: a start of 7200000 and an interval of 3600000 give
        // an end of 10800000, and a current time equal to either bound counts as inside.
        long endTime = startTime + config.getPreferredUpdateSlotIntervalMillis();
        boolean isWithinPreferredTimeSlot = false;
        if (currentTime >= startTime && currentTime <= endTime) {
            isWithinPreferredTimeSlot = true;
        }
        Context context = this.context;
        String readableStartTime = DateTimeUtils.getReadableTime(context, startTime);
        String readableEndTime = DateTimeUtils.getReadableTime(context, endTime);
        String readableCurrentTime = DateTimeUtils.getReadableTime(context, currentTime);
        Log.d(TAG, "Preferred Time Slot: " + readableStartTime + " -> " + readableEndTime 
                + ", isWithinPreferredTimeSlot(): " + readableCurrentTime + ": " + isWithinPreferredTimeSlot);
        return isWithinPreferredTimeSlot;
    }

    @Override
    public void saveLastNetworkUpdateTime(long time) throws ReaderWidgetException {
        try {
            // Like the other save methods, this wraps a preferences failure as the cause of a
            // ReaderWidgetException.
            BannerPreferences.setLastNetworkUpdateTime(context, widgetId, time);
        } catch (BannerPreferencesException bpe) {
            throw new ReaderWidgetException(bpe);
        }
    }

    @Override
    public void saveNextNetworkUpdateTime(long time) throws ReaderWidgetException {
        try {
            BannerPreferences.setNextNetworkUpdateTime(context, widgetId, time);
        } catch (BannerPreferencesException bpe) {
            throw new ReaderWidgetException(bpe);
        }
    }

    @Override
    public void saveRetryCount(int newRetryCount) throws ReaderWidgetException {
        try {
            BannerPreferences.setRetryCount(context, widgetId, newRetryCount);
        } catch (BannerPreferencesException bpe) {
            throw new ReaderWidgetException(bpe);
        }
    }
    
    @Override
    public void saveWidgetState(WidgetState.WidgetStateId state) throws ReaderWidgetException {
        try {
            BannerPreferences.setWidgetState(context, widgetId, state.toString());
        } catch (BannerPreferencesException bpe) {
            throw new ReaderWidgetException(bpe);
        }
    }

    @Override
    public void setBannerUpdateType(BannerUpdateType bannerUpdateType) {
        this.bannerUpdateType = bannerUpdateType;
    }

    @Override
    public void setFirstUpdateAlarm() throws ReaderWidgetException {
        // The alarm is already scheduled before its time is saved, so if the save throws, the
        // alarm still fires but the saved next update time is stale.
        long startTime = AlarmUtils.setFirstUpdateAlarm(context, widgetId);
        saveNextNetworkUpdateTime(startTime);
    }

    @Override
    public void setNextRegularUpdateAlarm() throws ReaderWidgetException {
        long nextRegularUpdateTime = AlarmUtils.setRegularUpdateAlarm(context, widgetId);
        saveNextNetworkUpdateTime(nextRegularUpdateTime);
    }

    @Override
    public void setNextRetryUpdateAlarm() throws ReaderWidgetException {
        long nextRetryTime = AlarmUtils.setRetryUpdateAlarm(context, widgetId);
        saveNextNetworkUpdateTime(nextRetryTime);
    }

    @Override
    public void setNextSavedUpdateAlarm() throws ReaderWidgetException {
        int widgetId = this.widgetId;
        // The saved time is read before it is replaced, because AlarmUtils works out the new alarm
        // from it; the returned time then becomes the saved value.
        long currentSavedTime = getSavedNextNetworkUpdateTime();
        long nextTime = AlarmUtils.setNextSavedUpdateAlarm(context, widgetId, currentSavedTime);
        saveNextNetworkUpdateTime(nextTime);
    }

}
