/*
 * Contract for audio and video tap areas that joins the tap-area rectangle with the audio element
 * contract. Methods marked as overrides come from a supertype. getControlBitmap, isLoop and
 * setAudioControllerView are added here.
 */
package com.draratro.drbd.epubreader2.taparea;

import android.graphics.Bitmap;

import com.draratro.drbd.epubreader2.media.RdkMediaControllerView;
import com.draratro.drbd.epubreader2.opf.IAudioElement;

public interface IEpubTapAreaAudio extends IEpubTapArea, IAudioElement {
	public Bitmap getControlBitmap();

	@Override public String getHref();
	
	@Override public String getId();
	
	@Override public int getLoopCount();

    @Override public int getQueueId();
	
	@Override public boolean hasControls();
	
    @Override public boolean isAutoStart();
    
	public boolean isLoop();
	
	@Override public boolean isControllable();

    @Override public boolean isToggleable();

	public void setAudioControllerView(RdkMediaControllerView view);
}
