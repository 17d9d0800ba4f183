/*
 * Builds a tappable area for an EPUB audio element, placing it inside a parent rectangle and
 * supplying an optional image texture loaded from the package. On tap it records the tap time
 * through the base class. It then asks the callback to play the element's sound when the
 * application provides a media player manager and the element has an id.
 */
package com.draratro.drbd.epubreader2.sview2.area;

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
import com.draratro.drbd.epubreader2.sview2.GLTextureManager;

import java.io.IOException;
import java.util.Locale;

import logging.Logger2;
import logging.LogHolder;

import app.gl.TextureSource;

public class Sv2AreaAudio extends Sv2Area implements ISv2AreaAudio {

    private Context mContext;
    private IEpubPackage mEpubPackage;
    private IAudioElement mAudioElement;
    private IReaderApplication mReaderApplication;

    private Sv2AreaAudio(IEpubPackage epubPackage, IAudioElement audioElement, RectF parentRect, Context context) {
        super();
        mContext = context;
        mEpubPackage = epubPackage;

        // The element's rect is a fraction of the parent. With a parent of (100,200)-(500,600) and
        // an element left of 0.25, left becomes 100 + 0.25 * 400 = 200.
        float parentWidth = parentRect.right - parentRect.left;
        float parentHeight = parentRect.bottom - parentRect.top;
        RectF audioRectF = audioElement.getRect();
        left = parentRect.left + audioRectF.left * parentWidth;
        top = parentRect.top + audioRectF.top * parentHeight;
        right = parentRect.left + audioRectF.right * parentWidth;
        bottom = parentRect.top + audioRectF.bottom * parentHeight;
        // This is set only when the application context implements IReaderApplication; otherwise
        // onTap falls back to the base result, which is false.
        if (context.getApplicationContext() instanceof IReaderApplication) {
            mReaderApplication = (IReaderApplication)context.getApplicationContext();
        }
        mAudioElement = audioElement;
    }

    public static Sv2AreaAudio newInstance(IEpubPackage epubPackage, IAudioElement audioElement, RectF parentRect, Context context) {
        return new Sv2AreaAudio(epubPackage, audioElement, parentRect, context);
    }

    @Override
    public TextureSource createTexture() {
        IMedia imageMedia = mAudioElement.getImageMedia();
        if (imageMedia == null) {
            return null;
        }

        Logger2.log(new Object[0]);
        TextureSource textureSource = null;
        Bitmap bitmap = null;

        try {
            String fileName = imageMedia.getPackagePath();
            // Decodes the element's image from the package; an IOException is logged and leaves
            // the result null.
            bitmap = BitmapFactory.decodeStream(mEpubPackage.getStream(fileName).getStream());

            int[] textureName = new int[]{-1};
            // glGenTextures needs a current OpenGL context on the calling thread.
            GLES20.glGenTextures(1, textureName, 0);

            textureSource = GLTextureManager.createTexture(mContext, textureName[0], bitmap);
        } catch (IOException e) {
            LogHolder.logException();
        } finally {
            // The bitmap is recycled once the texture is created, so GLTextureManager must be done
            // with it by the time it returns.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return textureSource;
    }

    @Override
    public IAudioElement getAudioElement() {
        return mAudioElement;
    }

    @Override
    public boolean onTap(float x, float y, ITapCallback callback) {
        boolean eventHandled = super.onTap(x, y, callback);
        // With a reader application present, the tap counts as handled even if no sound is played.
        if (mReaderApplication != null) {
            if (mReaderApplication.getMediaPlayerManager() != null && !TextUtils.isEmpty(mAudioElement.getId())) {
                Logger2.log(new Object[0]);
                if (callback != null) {
                    callback.playSound(mAudioElement);
                }
            }
            return true;
        }
        return eventHandled;
    }

    @Override
    public String toString() {
        Locale locale = Locale.US;
        return "CFI:" + mAudioElement.getAudioElementCfi() + " " + super.toString();
    }
}
