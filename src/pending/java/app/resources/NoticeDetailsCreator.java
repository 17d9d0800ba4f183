package app.resources;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.drbd.mobile.reader.librarycode.NoticeDetailsData;

/**
 * Reads the four notice fields in the same order they were written.
 */
public final class NoticeDetailsCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        NoticeDetailsData data = new NoticeDetailsData();
        data.noticeId = source.readString();
        data.title = source.readString();
        data.date = source.readString();
        data.body = source.readString();
        return data;
    }

    @Override
    public Object[] newArray(int size) {
        return new NoticeDetailsData[size];
    }
}
