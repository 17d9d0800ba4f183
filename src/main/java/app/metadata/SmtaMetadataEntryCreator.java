/*
 * A Parcelable creator that passes each parcel to SmtaMetadataEntry's own CREATOR and makes typed
 * SmtaMetadataEntry arrays.
 */
package app.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.metadata.mp4.SmtaMetadataEntry;

public final class SmtaMetadataEntryCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    return SmtaMetadataEntry.CREATOR.createFromParcel(in);
  }

  @Override
  public final Object[] newArray(int size) {
    return new SmtaMetadataEntry[size];
  }
}
