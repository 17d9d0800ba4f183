package com.draratro.drbd.mobile.reader.librarycode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The details of a new or reserved publication from the store (HandleDetailedNotification),
 * shown by NewReservationDetailsActivity, and the neighbouring volumes ReaderKitActivity offers
 * at the end of a book. Travels in the activity's intent.
 */
public class NewReservationDetailsData implements Parcelable {

    public String authorNm = "";
    public String title = "";
    public int fileSize;
    public String thumbImageUrl = "";
    public int priceIncludeTax;
    public String contentsDetailTitleExplanation = "";
    public String contentsDetailUrl = "";
    public String sampleURL = "";
    public String mainURL = "";
    public String relatedURL = "";
    public String reviewURL = "";
    public boolean isDownloadMain;
    public String fileNm = "";
    public String prevContentUrl = "";
    public String prevContentId = "";
    public String nextContentUrl = "";
    public String nextContentId = "";
    public String nextPaidContentUrl = "";
    public String nextPaidContentId = "";

    public static final Parcelable.Creator<NewReservationDetailsData> CREATOR = new Parcelable.Creator<NewReservationDetailsData>() {
        @Override
        public NewReservationDetailsData createFromParcel(Parcel source) {
            NewReservationDetailsData data = new NewReservationDetailsData();
            data.authorNm = source.readString();
            data.title = source.readString();
            data.fileSize = source.readInt();
            data.thumbImageUrl = source.readString();
            data.priceIncludeTax = source.readInt();
            data.contentsDetailTitleExplanation = source.readString();
            data.contentsDetailUrl = source.readString();
            data.sampleURL = source.readString();
            data.mainURL = source.readString();
            data.relatedURL = source.readString();
            data.reviewURL = source.readString();
            data.isDownloadMain = source.readInt() != 0;
            data.fileNm = source.readString();
            data.prevContentUrl = source.readString();
            data.prevContentId = source.readString();
            data.nextContentUrl = source.readString();
            data.nextContentId = source.readString();
            data.nextPaidContentUrl = source.readString();
            data.nextPaidContentId = source.readString();
            return data;
        }

        @Override
        public NewReservationDetailsData[] newArray(int size) {
            return new NewReservationDetailsData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authorNm);
        dest.writeString(title);
        dest.writeInt(fileSize);
        dest.writeString(thumbImageUrl);
        dest.writeInt(priceIncludeTax);
        dest.writeString(contentsDetailTitleExplanation);
        dest.writeString(contentsDetailUrl);
        dest.writeString(sampleURL);
        dest.writeString(mainURL);
        dest.writeString(relatedURL);
        dest.writeString(reviewURL);
        dest.writeInt(isDownloadMain ? 1 : 0);
        dest.writeString(fileNm);
        dest.writeString(prevContentUrl);
        dest.writeString(prevContentId);
        dest.writeString(nextContentUrl);
        dest.writeString(nextContentId);
        dest.writeString(nextPaidContentUrl);
        dest.writeString(nextPaidContentId);
    }

    /** The previous volume's store page (its address holds the id after "/item/"). */
    public String getPrevBookId() {
        return prevContentUrl;
    }

    public String getPrevBookAid() {
        return prevContentId;
    }

    public String getNextBookId() {
        return nextContentUrl;
    }

    public String getNextBookAid() {
        return nextContentId;
    }

    /** The next paid volume, offered when there is no next volume to read. */
    public String getFallbackNextBookId() {
        return nextPaidContentUrl;
    }

    public String getFallbackNextBookAid() {
        return nextPaidContentId;
    }

    /** The store's details name no previous paid volume, so there is none. */
    public String getPrevPaidContentAid() {
        return "";
    }
}
