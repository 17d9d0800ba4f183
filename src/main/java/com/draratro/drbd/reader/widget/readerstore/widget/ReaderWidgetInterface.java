/*
 * Declares what a reader-store widget provides to callers. It supplies default, failed-fetch,
 * dynamic and static banner lists, and reads and saves its network update times, retry count and
 * WidgetState id. It checks a given time against its schedule and sets update alarms. Every save
 * method and every alarm setter can throw ReaderWidgetException, so callers must handle a failed
 * write or a failed schedule.
 */
package com.draratro.drbd.reader.widget.readerstore.widget;

import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.widgetstates.WidgetState;

import java.util.List;

/**
 * This is interface class for manipulating both static and dynamic widget.
 */
public interface ReaderWidgetInterface {

    void deleteOldBannerData();

    /*
     * Banner update type getter
     */
    BannerUpdateType getBannerUpdateType();

    /*
     * To retrieve banners
     */
    List<BannerItemModel> getDefaultBanner();
    List<BannerItemModel> getDefaultBannerFetchFailed();
    List<BannerItemModel> getDynamicBanner();

    int getId();

    /*
     * Saved update time/retry count and widget state getters
     */
    long getSavedLastNetworkUpdateTime();

    long getSavedNextNetworkUpdateTime();

    int getSavedRetryCount();

    WidgetState.WidgetStateId getSavedWidgetState();

    List<BannerItemModel> getStaticBanner();

    /**
     * Takes the current time as a long, the same type as the saved update times.
     */
    boolean isPastUpdateTime(long current);

    boolean isWithinPreferredTimeSlot(long current);

    /*
     * Update time/retry count and widget state setters
     */
    void saveLastNetworkUpdateTime(long time) throws ReaderWidgetException;

    void saveNextNetworkUpdateTime(long time) throws ReaderWidgetException;

    void saveRetryCount(int count) throws ReaderWidgetException;

    void saveWidgetState(WidgetState.WidgetStateId id) throws ReaderWidgetException;

    void setBannerUpdateType(BannerUpdateType val);

    /*
     * Alarm setter
     */
    void setFirstUpdateAlarm() throws ReaderWidgetException;

    void setNextRegularUpdateAlarm() throws ReaderWidgetException;

    void setNextRetryUpdateAlarm() throws ReaderWidgetException;

    void setNextSavedUpdateAlarm() throws ReaderWidgetException;

    /**
     * Holds the value stored by setBannerUpdateType and returned by getBannerUpdateType.
     */
    enum BannerUpdateType {
        NO_BANNER
        , STORELAST_BANNER
        , STORENEW_BANNER
        , STORESAME_BANNER
        , DEFAULT_BANNER
    }
}
