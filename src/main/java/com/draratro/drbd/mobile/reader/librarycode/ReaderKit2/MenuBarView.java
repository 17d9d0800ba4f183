/*
 * Hosts the reader's menu bar: it inflates its layout, picks out a page seeker and a media
 * controller child, and forwards the page-seeker calls to the former. When the hosting activity
 * reports webtoon content, the seeker is hidden and never stored, so every forwarded call does
 * nothing and the current page reads as 0. The media controller is shown only after a player has
 * been attached through setMediaPlayer, and is hidden otherwise.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReaderKitActivity;

import app.resources.DotIndicatorStyleable;
import app.resources.LayoutIds;
import app.resources.ViewIds;

public class MenuBarView extends FrameLayout implements IPageSeeker{
    public Context context;

    public PageSeeker pageSeeker;

    public MediaControllerView mediaController;


    public MenuBarView(Context context) {
        this(context, null, 0);
        this.context = context;
    }

    public MenuBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public MenuBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Assigned before init because init reads this field to ask the hosting activity whether
        // the content is a webtoon.
        this.context = context;
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, DotIndicatorStyleable.MenuBarView, defStyle, 0);
        a.recycle();

        // Inflating with this view as root attaches the layout's children directly, so the lookups
        // below search this view's own tree.
        View view = View.inflate(getContext(), LayoutIds.menu_bar, this);
        boolean isWebtoon = false;
        // Contexts that are not a ReaderKitActivity leave isWebtoon false, so the seeker is kept.
        if(context != null && context instanceof ReaderKitActivity) {
            isWebtoon = ((ReaderKitActivity)context).isWebtoonContent();
        }

        View ps = view.findViewById(ViewIds.page_seeker);
        if(ps instanceof PageSeeker) {
            // Webtoon content hides the seeker and leaves pageSeeker null; the null checks in the
            // IPageSeeker methods rely on this.
            if(isWebtoon) {
                ps.setVisibility(GONE);
            } else {
                pageSeeker = (PageSeeker) ps;
            }
        }

        View mc = view.findViewById(ViewIds.media_controller);
        if(mc instanceof MediaControllerView) {
            mediaController = (MediaControllerView) mc;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Implements IPageSeeker
    @Override
    public int getCurrentPageNumber() {
        // 0 signals that no seeker is in use; otherwise the seeker's one-based page number is
        // passed through.
        return pageSeeker != null ? pageSeeker.getCurrentPageNumber() : 0;
    }

    @Override
    public void setBookDirection(int bookDirection) {
        if(pageSeeker != null) {
            pageSeeker.setBookDirection(bookDirection);
        }
    }

    @Override
    public void setCurrentPageNumber(int currentPageNumber) {
        if(pageSeeker != null) {
            pageSeeker.setCurrentPageNumber(currentPageNumber);
        }
    }

    @Override
    public void setListener(Listener listener) {
        if(pageSeeker != null) {
            pageSeeker.setListener(listener);
        }
    }

    @Override
    public void setTotalPageCounts(int totalPageCounts) {
        if(pageSeeker != null) {
            pageSeeker.setTotalPageCounts(totalPageCounts);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public IMediaController getMediaControllerView() {
        return this.mediaController;
    }
    /**
     * A null player, or a layout without a media controller, hides the controller instead of
     * attaching anything.
     */
    public void setMediaPlayer(IRdkMediaPlayer player) {
        IMediaController mediaController = getMediaControllerView();
        if(mediaController != null && player != null) {
            mediaController.setMediaPlayer(player);
            showMediaController(true);
        } else {
            showMediaController(false);
        }
    }

    public void showMediaController(boolean visible){
        View mediaController = this.mediaController;
        if(mediaController != null) {
            if(visible){
                mediaController.setVisibility(View.VISIBLE);
            }else{
                mediaController.setVisibility(View.GONE);
            }
        }
    }


}
