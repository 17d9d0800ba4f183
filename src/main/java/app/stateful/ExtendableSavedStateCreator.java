/*
 * A Parcelable creator that rebuilds ExtendableSavedState through that class's own CREATOR, cast
 * to ClassLoaderCreator so that a class loader can be passed on.
 */
package app.stateful;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.material.stateful.ExtendableSavedState;

public final class ExtendableSavedStateCreator implements Parcelable.ClassLoaderCreator {
    @Override
    public final Object createFromParcel(Parcel source, ClassLoader loader) {
        return ((Parcelable.ClassLoaderCreator) ExtendableSavedState.CREATOR).createFromParcel(source, loader);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ExtendableSavedState[size];
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        // With no loader given, null is passed, so the same class-loader path handles both calls.
        return ((Parcelable.ClassLoaderCreator) ExtendableSavedState.CREATOR).createFromParcel(source, /* loader= */ null);
    }
}
