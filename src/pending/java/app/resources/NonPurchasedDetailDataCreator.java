/*
 * Rebuilds NonPurchesedDetailData from a parcel. Fields first get empty or zero defaults, then
 * twelve values are read in a fixed order that must match how they were written. Title, author,
 * series, genre, language, ISBN, file format, size and rating keep their defaults because nothing
 * is read for them.
 */
package app.resources;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.drbd.mobile.reader.librarycode.NonPurchesedDetailData;

public final class NonPurchasedDetailDataCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        NonPurchesedDetailData data = new NonPurchesedDetailData(0);
        data.bookId = "";
        data.title = "";
        data.author = "";
        data.productId = "";
        data.productType = 0;
        data.publisher = "";
        data.publishDate = "";
        data.summary = "";
        data.thumbnailUrl = "";
        data.priceLabel = "";
        data.currencyCode = "";
        data.price = 0.0;
        data.seriesTitle = "";
        data.purchasable = false;
        data.genre = "";
        data.language = "";
        data.isbn = "";
        data.fileFormat = "";
        data.fileSize = "";
        data.rating = "";
        // readString may return null, which replaces the empty default.
        data.bookId = source.readString();
        data.productId = source.readString();
        data.productType = source.readInt();
        data.publisher = source.readString();
        data.publishDate = source.readString();
        data.summary = source.readString();
        data.thumbnailUrl = source.readString();
        data.priceLabel = source.readString();
        data.currencyCode = source.readString();
        data.price = source.readDouble();
        data.storeLink = source.readString();
        // Stored as an int; only 1 means true, and any other value gives false.
        data.purchasable = source.readInt() == 1;
        return data;
    }

    @Override
    public Object[] newArray(int size) {
        return new NonPurchesedDetailData[size];
    }
}
