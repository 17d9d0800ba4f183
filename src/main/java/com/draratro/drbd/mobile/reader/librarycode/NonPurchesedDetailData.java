package com.draratro.drbd.mobile.reader.librarycode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The store's details of a volume not bought yet (HandleNonPurchesedBook), shown by
 * ReadNextOrReadPrevDetailsActivity when the reader offers the next or previous volume. Travels
 * in the activity's intent.
 */
public class NonPurchesedDetailData implements Parcelable {

    public String authorNm = "";
    public String contentId = "";
    public String paidVersionAid = "";
    public String title = "";
    public int fileSize;
    public String rsThumbnail = "";
    public int priceIncludeTax;
    public String titleExplanationLong = "";
    public String detailUrl = "";
    public String sampleUrl = "";
    public String mainUrl = "";
    public String relatedUrl = "";
    public String reviewUrl = "";
    public boolean isDownloadMain;
    public String fileNm = "";
    public String prevContentAid = "";
    public String prevContentUrl = "";
    public String nextContentAid = "";
    public String nextContentUrl = "";
    public String nextPaidContentAid = "";
    public String nextPaidContentUrl = "";

    public static final Parcelable.Creator<NonPurchesedDetailData> CREATOR = new Parcelable.Creator<NonPurchesedDetailData>() {
        @Override
        public NonPurchesedDetailData createFromParcel(Parcel source) {
            NonPurchesedDetailData data = new NonPurchesedDetailData();
            data.authorNm = source.readString();
            data.contentId = source.readString();
            data.paidVersionAid = source.readString();
            data.title = source.readString();
            data.fileSize = source.readInt();
            data.rsThumbnail = source.readString();
            data.priceIncludeTax = source.readInt();
            data.titleExplanationLong = source.readString();
            data.detailUrl = source.readString();
            data.sampleUrl = source.readString();
            data.mainUrl = source.readString();
            data.relatedUrl = source.readString();
            data.reviewUrl = source.readString();
            data.isDownloadMain = source.readInt() != 0;
            data.fileNm = source.readString();
            data.prevContentAid = source.readString();
            data.prevContentUrl = source.readString();
            data.nextContentAid = source.readString();
            data.nextContentUrl = source.readString();
            data.nextPaidContentAid = source.readString();
            data.nextPaidContentUrl = source.readString();
            return data;
        }

        @Override
        public NonPurchesedDetailData[] newArray(int size) {
            return new NonPurchesedDetailData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authorNm);
        dest.writeString(contentId);
        dest.writeString(paidVersionAid);
        dest.writeString(title);
        dest.writeInt(fileSize);
        dest.writeString(rsThumbnail);
        dest.writeInt(priceIncludeTax);
        dest.writeString(titleExplanationLong);
        dest.writeString(detailUrl);
        dest.writeString(sampleUrl);
        dest.writeString(mainUrl);
        dest.writeString(relatedUrl);
        dest.writeString(reviewUrl);
        dest.writeInt(isDownloadMain ? 1 : 0);
        dest.writeString(fileNm);
        dest.writeString(prevContentAid);
        dest.writeString(prevContentUrl);
        dest.writeString(nextContentAid);
        dest.writeString(nextContentUrl);
        dest.writeString(nextPaidContentAid);
        dest.writeString(nextPaidContentUrl);
    }
}
