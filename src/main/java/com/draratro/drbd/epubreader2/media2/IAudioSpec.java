package com.draratro.drbd.epubreader2.media2;

import android.os.Parcelable;

import com.draratro.drbd.epubreader2.opf.IAudioElement;

/**
 * An audio or video element of a book together with the book's path, in a form that can be handed
 * to the sound service.
 */
public interface IAudioSpec extends IAudioElement, Parcelable {
    /**
     * The path of the book that holds this element.
     */
    String getContentPath();
}
