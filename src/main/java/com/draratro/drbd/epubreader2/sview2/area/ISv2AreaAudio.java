/*
 * An area tied to an audio element, which is handed to the tap callback for playback.
 */
package com.draratro.drbd.epubreader2.sview2.area;

import com.draratro.drbd.epubreader2.opf.IAudioElement;

public interface ISv2AreaAudio extends ISv2Area {

    IAudioElement getAudioElement();
}
