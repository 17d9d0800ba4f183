/*
 * Builds a tappable area for an EPUB link element, positioned as fractions of a parent rectangle,
 * with an optional texture decoded from the package image. A tap records the tap time through the
 * base class. It then routes the href to the callback as an internal or external link, depending
 * on the element's class.
 */
package com.draratro.drbd.epubreader2.sview2.area;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.opf.ExternalLinkElement;
import com.draratro.drbd.epubreader2.opf.ILinkElement;
import com.draratro.drbd.epubreader2.opf.IMedia;
import com.draratro.drbd.epubreader2.opf.InternalLinkElement;
import com.draratro.drbd.epubreader2.sview2.GLTextureManager;

import java.io.IOException;

import logging.Logger2;
import logging.LogHolder;

import app.gl.TextureSource;

public class Sv2AreaLink extends Sv2Area implements ISv2AreaLink {

    private Context mContext;
    private IEpubPackage mEpubPackage;
    private ILinkElement mLinkElement;

    private Sv2AreaLink(IEpubPackage epubPackage, ILinkElement linkElement, RectF parentRect, Context context) {
        super();
        mContext = context;
        mEpubPackage = epubPackage;

        // Maps the element's fractional rect into the parent. With a parent left of 100, a parent
        // width of 400 and an element right of 0.5, right = 100 + 0.5 * 400 = 300.
        float parentWidth = parentRect.right - parentRect.left;
        float parentHeight = parentRect.bottom - parentRect.top;
        RectF areaRectF = linkElement.getRect();
        left = parentRect.left + areaRectF.left * parentWidth;
        top = parentRect.top + areaRectF.top * parentHeight;
        right = parentRect.left + areaRectF.right * parentWidth;
        bottom = parentRect.top + areaRectF.bottom * parentHeight;
        mLinkElement = linkElement;
    }

    public static Sv2AreaLink newInstance(IEpubPackage epubPackage, ILinkElement linkElement, RectF parentRect, Context context) {
        return new Sv2AreaLink(epubPackage, linkElement, parentRect, context);
    }

    @Override
    public TextureSource createTexture() {
        IMedia imageMedia = mLinkElement.getImageMedia();
        if (imageMedia == null) {
            return null;
        }

        Logger2.log(new Object[0]);
        TextureSource textureSource = null;
        Bitmap bitmap = null;

        try {
            String fileName = imageMedia.getPackagePath();
            // An IOException while reading the image is logged and leaves the texture null, so
            // getTexture will try again on a later call.
            bitmap = BitmapFactory.decodeStream(mEpubPackage.getStream(fileName).getStream());

            int[] textureName = new int[]{-1};
            // glGenTextures needs a current OpenGL context on the calling thread.
            GLES20.glGenTextures(1, textureName, 0);

            textureSource = GLTextureManager.createTexture(mContext, textureName[0], bitmap);
        } catch (IOException e) {
            LogHolder.logException();
        } finally {
            // The bitmap is recycled after texture creation, so the texture manager must not need
            // it after it returns.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return textureSource;
    }

    @Override
    public ILinkElement getLinkElement() {
        return mLinkElement;
    }

    @Override
    public boolean onTap(float x, float y, ITapCallback callback) {
        super.onTap(x, y, callback);

        // A link of neither class triggers no callback but still returns true, so the tap is
        // treated as handled.
        if (mLinkElement instanceof InternalLinkElement) {
            callback.onInternalLinkTapped(mLinkElement.getHref());
        } else if (mLinkElement instanceof ExternalLinkElement) {
            callback.onExternalLinkTapped(mLinkElement.getHref());
        }
        return true;
    }
}
