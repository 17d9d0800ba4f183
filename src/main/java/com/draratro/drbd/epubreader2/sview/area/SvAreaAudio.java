/*
 * Turns an audio element into a tap target on a page: its fractional rectangle is scaled onto the
 * page rectangle, and its image is loaded into a GL texture on first request and cached. A tap
 * records the time and asks the callback to play the element's sound. setTick then turns the time
 * since that tap into an animation value falling from 1 to 0 over 600 ms.
 */
package com.draratro.drbd.epubreader2.sview.area;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.opf.IAudioElement;
import com.draratro.drbd.epubreader2.opf.IMedia;
import com.draratro.drbd.epubreader2.sview.ISvDrawingContext;

import java.io.IOException;
import java.util.Locale;

import logging.LogHolder;
import logging.Logger2;

import app.gl.GlTexture;
import app.gl.TextureSource;

public class SvAreaAudio extends SvArea implements ISvAreaAudio {
    /**
     * Set by setTick: 1 at the tap, falling linearly, negative once 600 ms have passed.
     */
    private float mAnimation;
    private IAudioElement mAudioElement;
    private IEpubPackage mEpubPackage;
    /**
     * Set only when the application context implements IReaderApplication; while null, onTap
     * returns false.
     */
    private IReaderApplication mReaderApplication;
    /**
     * Cached after the first successful creation; a null result is retried on the next getTexture
     * call.
     */
    private TextureSource mTexture;
    /**
     * Wall-clock milliseconds of the last tap, 0 before any tap.
     */
    private long mTappedTick;
    private static final float kDuration = 600.0f;

    private SvAreaAudio(IEpubPackage epubPackage, IAudioElement audioElement, RectF rect, Context context) {
        super();
        this.mEpubPackage = epubPackage;
        // The element rectangle is in fractions of the page rectangle; e.g. page left 100 and
        // width 400 with element left 0.25 and right 0.75 give left 200 and right 400.
        float width = rect.right - rect.left;
        float height = rect.bottom - rect.top;
        RectF elementRect = audioElement.getRect();
        this.left = rect.left + (elementRect.left * width);
        this.top = rect.top + (elementRect.top * height);
        this.right = rect.left + (elementRect.right * width);
        this.bottom = rect.top + (elementRect.bottom * height);
        if(context.getApplicationContext() instanceof IReaderApplication) {
            this.mReaderApplication = (IReaderApplication)context.getApplicationContext();
        }

        this.mAudioElement = audioElement;
    }

    /**
     * Returns null when the element has no image; otherwise decodes the image from the package and
     * wraps it in a newly generated texture name, so it must run on a thread with a current GL
     * context.
     */
    private TextureSource createTexture() {
        IMedia imageMedia = this.mAudioElement.getImageMedia();
        if(imageMedia == null) {
            return null;
        }

        LogHolder.LOGGER.debug(new Object[0]);
        Bitmap bitmap = null;
        try {
            String packagePath = imageMedia.getPackagePath();
            bitmap = BitmapFactory.decodeStream(this.mEpubPackage.getStream(packagePath).getStream());
            int[] textureIds = new int[]{-1};
            GLES20.glGenTextures(1, textureIds, 0);
            return GlTexture.create(textureIds[0], bitmap);
        }
        catch(IOException e) {
            LogHolder.logError();
            return null;
        }
        finally {
            // The bitmap is no longer needed once the texture has been created
            if(bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static SvAreaAudio newInstance(IEpubPackage epubPackage, IAudioElement audioElement, RectF rect, Context context) {
        return new SvAreaAudio(epubPackage, audioElement, rect, context);
    }

    public float getAnimation() {
        return this.mAnimation;
    }

    public IAudioElement getAudioElement() {
        return this.mAudioElement;
    }

    public TextureSource getTexture() {
        if(this.mTexture == null) {
            this.mTexture = this.createTexture();
        }

        return this.mTexture;
    }

    public boolean onTap(float x, float y, ISvDrawingContext.ICallback callback) {
        // The tap time is stored first, so the animation starts even when no sound can be played.
        this.mTappedTick = System.currentTimeMillis();
        LogHolder.LOGGER.debug(new Object[]{Long.valueOf(this.mTappedTick), this.mAudioElement.getAudioElementCfi()});
        if(this.mReaderApplication == null) {
            return false;
        }

        // Sound is requested only with a media player manager, a non-empty element id and a
        // callback; the tap still counts as handled without them.
        if(this.mReaderApplication.getMediaPlayerManager() != null && !TextUtils.isEmpty(this.mAudioElement.getId())) {
            Logger2.trace();
            if(callback != null) {
                callback.playSound(this.mAudioElement);
            }
        }

        return true;
    }

    /**
     * E.g. 300 ms after the tap gives 1 - 300/600 = 0.5 and true; at 600 ms it gives 0 and still
     * true; past 600 ms it goes negative and returns false.
     */
    public boolean setTick(long tick) {
        this.mAnimation = 1.0f - (((float)(tick - this.mTappedTick))) / 600.0f;
        boolean running = this.mAnimation < 0 ? false : true;
        return running;
    }

    public String toString() {
        Locale locale = Locale.US;
        return "CFI:" + this.mAudioElement.getAudioElementCfi() + " " + super.toString();
    }
}
