package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import androidx.annotation.NonNull;

import com.draratro.drbd.epubreader2.IReaderApplication;

/**
 * extended ReaderApplication interface for Kit usage
 */
public interface IReaderKitApplication extends IReaderApplication {

    /**
     * Kit notifies application that ReaderKitActivity is created and then can be attached to manage reader instance
     * @param activity ReaderKitActivity instance
     */
    void onAttachReaderActivity(@NonNull IReaderKitActivity activity);

    /**
     * Kit notifies application that ReaderKitActivity was detached (destroyed) so reader instance will be invalid
     */
    void onDetachReaderActivity();

    /**
     * The flag is a mute switch; true means mute.
     */
    void setVolume(boolean isMute);

}
