/*
 * Tap area tied to an audio element that also supplies a texture to draw for it.
 */
package com.draratro.drbd.epubreader2.sview.area;

import com.draratro.drbd.epubreader2.opf.IAudioElement;

import app.gl.TextureSource;

public interface ISvAreaAudio extends ISvArea {
    IAudioElement getAudioElement();

    TextureSource getTexture();
}
