/*
 * Link tap area whose screen rectangle is scaled from the link element's fractional rectangle, in
 * the same way as the audio area. A tap forwards the link's href to the drawing-context callback,
 * choosing the internal or external handler by the element's type.
 */
package com.draratro.drbd.epubreader2.sview.area;

import android.content.Context;
import android.graphics.RectF;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.opf.ExternalLinkElement;
import com.draratro.drbd.epubreader2.opf.IAreaElement;
import com.draratro.drbd.epubreader2.opf.ILinkElement;
import com.draratro.drbd.epubreader2.opf.InternalLinkElement;
import com.draratro.drbd.epubreader2.sview.ISvDrawingContext;

public class SvAreaLink extends SvArea implements ISvAreaLink {
    private ILinkElement mLinkElement;

    private SvAreaLink(IEpubPackage epubPackage, ILinkElement linkElement, RectF rect, Context context) {
        super();
        // E.g. page rect top 50 and height 800 with element top 0.5 and bottom 0.6 give top 450
        // and bottom 530.
        float width = rect.right - rect.left;
        float height = rect.bottom - rect.top;
        RectF elementRect = linkElement.getRect();
        this.left = rect.left + (elementRect.left * width);
        this.top = rect.top + (elementRect.top * height);
        this.right = rect.left + (elementRect.right * width);
        this.bottom = rect.top + (elementRect.bottom * height);
        this.mLinkElement = linkElement;
    }

    public static SvAreaLink newInstance(IEpubPackage epubPackage, ILinkElement linkElement, RectF rect, Context context) {
        return new SvAreaLink(epubPackage, linkElement, rect, context);
    }

    public ILinkElement getLinkElement() {
        return this.mLinkElement;
    }

    /**
     * Internal links go to onInternalLinkTapped and external ones to onExternalLinkTapped;
     * callback must be non-null for these types. Any other link type triggers nothing, yet the tap
     * is still reported as handled.
     */
    public boolean onTap(float x, float y, ISvDrawingContext.ICallback callback) {
        IAreaElement linkElement = this.mLinkElement;
        if((linkElement instanceof InternalLinkElement)) {
            callback.onInternalLinkTapped(linkElement.getHref());
        }
        else if((linkElement instanceof ExternalLinkElement)) {
            callback.onExternalLinkTapped(linkElement.getHref());
        }

        return true;
    }
}
