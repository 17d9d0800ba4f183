/*
 * Bookmark tap area whose bounds are given directly in screen coordinates rather than scaled from
 * an element. Its tap passes the stored spine to the bookmark callback and ignores the drawing
 * context's callback.
 */
package com.draratro.drbd.epubreader2.sview.area;

import com.draratro.drbd.epubreader2.opf.ISpine;
import com.draratro.drbd.epubreader2.sview.ISvDrawingContext;

public class SvAreaBookmark extends SvArea implements ISvAreaBookmark {
    private ICallback mCallback;
    private int mLocation;
    private ISpine mSpine;

    /**
     * Bounds are stored as given with no ordering check; location is expected to be kLeft or
     * kRight but is not checked.
     */
    private SvAreaBookmark(float left, float top, float right, float bottom, ISpine spine, ICallback callback, int location) {
        super();
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.mSpine = spine;
        this.mCallback = callback;
        this.mLocation = location;
    }

    public static SvAreaBookmark newInstance(float left, float top, float right, float bottom, ISpine spine, ICallback callback, int location) {
        return new SvAreaBookmark(left, top, right, bottom, spine, callback, location);
    }

    public int location() {
        return this.mLocation;
    }

    /**
     * The tap position and the drawing-context callback are ignored; with no bookmark callback the
     * tap is not handled.
     */
    public boolean onTap(float x, float y, ISvDrawingContext.ICallback callback) {
        boolean handled;
        if(this.mCallback != null) {
            handled = this.mCallback.onTap(this.mSpine);
        }
        else {
            handled = false;
        }

        return handled;
    }
}
