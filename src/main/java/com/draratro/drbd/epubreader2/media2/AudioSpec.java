package com.draratro.drbd.epubreader2.media2;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.drbd.epubreader2.opf.IAudioElement;
import com.draratro.drbd.epubreader2.opf.IMedia;

/**
 * A copy of a book's audio or video element, with the book's path, that travels to the sound
 * service in a Bundle. The element's cover image (getImageMedia) stays on this side.
 */
public class AudioSpec implements IAudioSpec {
    private String mContentPath;
    private String mId;
    private String mHref;
    private RectF mRect;
    private boolean mHasControls;
    private boolean mAutoStart;
    private int mLoopCount;
    private boolean mControllable;
    private boolean mVideo;
    private int mQueueId;
    private boolean mToggleable;
    private int mInitialPosition = kNotValidPosition;
    private String mAudioElementCfi;
    private IMedia mImageMedia;

    /**
     * With a null element only the content path is set, and the initial position stays
     * kNotValidPosition.
     */
    public static AudioSpec newInstance(String contentPath, IAudioElement element) {
        AudioSpec spec = new AudioSpec();
        spec.mContentPath = contentPath;
        if (element != null) {
            spec.mId = element.getId();
            spec.mHref = element.getHref();
            // The rect is copied, so later changes to the element's rect do not reach the spec.
            spec.mRect = element.getRect() != null ? new RectF(element.getRect()) : null;
            spec.mHasControls = element.hasControls();
            spec.mAutoStart = element.isAutoStart();
            spec.mLoopCount = element.getLoopCount();
            spec.mControllable = element.isControllable();
            spec.mVideo = element.isVideo();
            spec.mQueueId = element.getQueueId();
            spec.mToggleable = element.isToggleable();
            spec.mInitialPosition = element.getInitialPosition();
            spec.mAudioElementCfi = element.getAudioElementCfi();
            spec.mImageMedia = element.getImageMedia();
        }
        return spec;
    }

    private AudioSpec() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a new field must go into
     * both at the same place. mImageMedia is never parcelled and is null in a spec read from a
     * Parcel.
     */
    protected AudioSpec(Parcel in) {
        mContentPath = in.readString();
        mId = in.readString();
        mHref = in.readString();
        // The flag tells whether four floats follow. A null rect writes none, so the flag must be
        // read first to keep later fields aligned. Java evaluates the arguments left to right,
        // which matches the left, top, right, bottom write order.
        mRect = in.readInt() != 0 ? new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()) : null;
        mHasControls = in.readInt() != 0;
        mAutoStart = in.readInt() != 0;
        mLoopCount = in.readInt();
        mControllable = in.readInt() != 0;
        mVideo = in.readInt() != 0;
        mQueueId = in.readInt();
        mToggleable = in.readInt() != 0;
        mInitialPosition = in.readInt();
        mAudioElementCfi = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mContentPath);
        dest.writeString(mId);
        dest.writeString(mHref);
        // 1 means four floats follow and 0 means none. The reading constructor relies on this.
        dest.writeInt(mRect != null ? 1 : 0);
        if (mRect != null) {
            dest.writeFloat(mRect.left);
            dest.writeFloat(mRect.top);
            dest.writeFloat(mRect.right);
            dest.writeFloat(mRect.bottom);
        }
        dest.writeInt(mHasControls ? 1 : 0);
        dest.writeInt(mAutoStart ? 1 : 0);
        dest.writeInt(mLoopCount);
        dest.writeInt(mControllable ? 1 : 0);
        dest.writeInt(mVideo ? 1 : 0);
        dest.writeInt(mQueueId);
        dest.writeInt(mToggleable ? 1 : 0);
        dest.writeInt(mInitialPosition);
        dest.writeString(mAudioElementCfi);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioSpec> CREATOR = new Creator<AudioSpec>() {
        @Override
        public AudioSpec createFromParcel(Parcel in) {
            return new AudioSpec(in);
        }

        @Override
        public AudioSpec[] newArray(int size) {
            return new AudioSpec[size];
        }
    };

    @Override public String getContentPath() { return mContentPath; }
    @Override public String getId() { return mId; }
    @Override public String getHref() { return mHref; }
    @Override public RectF getRect() { return mRect; }
    @Override public boolean hasControls() { return mHasControls; }
    @Override public boolean isAutoStart() { return mAutoStart; }
    @Override public int getLoopCount() { return mLoopCount; }
    @Override public boolean isControllable() { return mControllable; }
    @Override public boolean isVideo() { return mVideo; }
    @Override public int getQueueId() { return mQueueId; }
    @Override public boolean isToggleable() { return mToggleable; }
    @Override public int getInitialPosition() { return mInitialPosition; }
    @Override public String getAudioElementCfi() { return mAudioElementCfi; }
    @Override public IMedia getImageMedia() { return mImageMedia; }

    @Override public void setHref(String href) { mHref = href; }
    @Override public void setId(String id) { mId = id; }
    @Override public void hasControls(boolean hasControls) { mHasControls = hasControls; }
    @Override public void setAutoStart(boolean autoStart) { mAutoStart = autoStart; }
    @Override public void setLoopCount(int loopCount) { mLoopCount = loopCount; }
    @Override public void setControllable(boolean controllable) { mControllable = controllable; }
    @Override public void setQueueId(int queueId) { mQueueId = queueId; }
    @Override public void setToggleable(boolean toggleable) { mToggleable = toggleable; }
    @Override public void setInitialPosition(int position) { mInitialPosition = position; }
    @Override public void setAudioElementCfi(String cfi) { mAudioElementCfi = cfi; }
    @Override public void setImageMedia(IMedia imageMedia) { mImageMedia = imageMedia; }

    @Override
    public String toString() {
        return "AudioSpec(" + mContentPath + "#" + mHref + ", id=" + mId + ", video=" + mVideo + ")";
    }
}
