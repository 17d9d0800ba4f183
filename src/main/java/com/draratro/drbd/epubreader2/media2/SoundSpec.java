/*
 * A browsable media item that also carries the audio element it describes, returned unchanged by
 * getAudioElement.
 */
package com.draratro.drbd.epubreader2.media2;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.draratro.drbd.epubreader2.opf.IAudioElement;

public class SoundSpec extends MediaBrowserCompat.MediaItem implements ISoundSpec {
    private IAudioElement mAudioElement;

    public SoundSpec(MediaDescriptionCompat description, int flags, IAudioElement audioElement) {
        super(description, flags);
        mAudioElement = audioElement;
    }

    @Override
    public IAudioElement getAudioElement() {
        return mAudioElement;
    }
}
