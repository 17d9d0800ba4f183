package com.draratro.drbd.epubreader2.media2;

import com.draratro.drbd.epubreader2.opf.IAudioElement;

/**
 * A media item that carries the audio element it was made from.
 */
public interface ISoundSpec {
    IAudioElement getAudioElement();
}
