/*
 * Adds media playback attributes to an area element, each with a getter and a setter.
 */
package com.draratro.drbd.epubreader2.opf;

public interface IAudioElement extends IAreaElement {

	/**
	 * Marker value for a start position that could not be parsed.
	 */
	public static final int kNotValidPosition = -1;

	String getId();

	boolean hasControls();

	boolean isAutoStart();

	int getLoopCount();

	boolean isControllable();

	boolean isVideo();

	int getQueueId();

	boolean isToggleable();

	int getInitialPosition();

	String getAudioElementCfi();

	IMedia getImageMedia();

	void setId(String id);

	/**
	 * Setter that shares its name with the hasControls() getter.
	 */
	void hasControls(boolean hasControls);

	void setAutoStart(boolean autoStart);

	void setLoopCount(int loopcount);

	void setControllable(boolean controllable);

	void setQueueId(int queueId);

	void setToggleable(boolean toggleable);

	void setInitialPosition(int position);

	void setAudioElementCfi(String cfi);

	void setImageMedia(IMedia imageMedia);

}
