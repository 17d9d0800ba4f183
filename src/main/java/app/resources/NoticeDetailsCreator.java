/*
 * Rebuilds NoticeDetailsData from a parcel by reading four strings: header, sub-header,
 * description and sample URL. The reads must follow the order in which the values were written, or
 * the fields receive each other's values.
 */
package app.resources;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.drbd.mobile.reader.librarycode.NoticeDetailsData;

public final class NoticeDetailsCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        NoticeDetailsData data = new NoticeDetailsData();
        data.noticeHeader = source.readString();
        data.noticeSubHeader = source.readString();
        data.description = source.readString();
        data.sampleUrl = source.readString();
        return data;
    }

    @Override
    public Object[] newArray(int size) {
        return new NoticeDetailsData[size];
    }
}
