package com.draratro.drbd.mobile.reader.librarycode;

import android.os.Parcel;
import android.os.Parcelable;

import app.resources.NoticeDetailsCreator;

/**
 * The details of a notice from the store (HandleDetailedNotification), shown by
 * NoticeDetailsActivity: its header, the image under it, the HTML description and the store page
 * it links to. Travels in the activity's intent, so the screen comes back after the store page.
 */
public class NoticeDetailsData implements Parcelable {

    public static final Parcelable.Creator CREATOR = new NoticeDetailsCreator();

    public String noticeHeader = "";
    public String noticeSubHeader = "";
    public String description = "";
    public String sampleUrl = "";

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order NoticeDetailsCreator reads them in.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(noticeHeader);
        dest.writeString(noticeSubHeader);
        dest.writeString(description);
        dest.writeString(sampleUrl);
    }
}
