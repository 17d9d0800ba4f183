package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.db.models.HomeViewSection;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.ViewIds;
import app.resources.LayoutIds;

/**
 * Tile used to display a home section's title and thumbnail.
 */
public class TileView extends TileViewBase
{
    /**
     * Bound by setGroupTitle during initViews; null after destroy until setTile re-initializes the
     * tile.
     */
    public TextView titleView;
    /** Constructor for use when creating the View from code. */
    public TileView(Context context)
    {
        // The base constructor calls initViews before this class's field initializers run, so
        // initViews must not rely on fields assigned in this class.
        super(context);
    }
    /** Constructor for use when inflating the View from a layout. */
    public TileView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    /**
     * Initialize the TileView, inflating the layout and sizing it
     * by setting its layout parameters.
     *
     * @param context Android context.
     */
    @Override
    public void initViews(Context context)
    {
        // Inflate the tile's layout for the given context, dropping the children of an earlier
        // inflation so a tile re-initialized after destroy holds one copy.
        removeAllViews();
        View layout = View.inflate(context, LayoutIds.view_tile_view, this);
        // The image view must be captured here, because setTileImageView draws into it without a
        // null check.
        ImageView groupImageView =(ImageView)layout.findViewById(ViewIds.downloading_thumb_image_new);
        setGroupImage(groupImageView);

        // Needs tileDimens, which initializeBase2 sets just before calling initViews.
        setGroupTitle(layout);

        // Size the tile from the configured tile dimensions.
        applyLayoutParams(layout);
    }

    @Override
    public void destroy()
    {
        titleView = null;
        tileDimens = null;
        needsInit = true;
        super.destroy();
    }

    /**
     * Precondition: tileDimens is non-null and the tile contains ViewIds.grid_title, otherwise
     * this throws NullPointerException.
     */
    public void setGroupTitle(View tile)
    {
        titleView = (TextView)tile.findViewById(ViewIds.grid_title);
        titleView.setTextSize(tileDimens.footerFontSize);
        int leftPadding = tileDimens.footerMarginLeft;
        int topPadding = tileDimens.footerMarginTop;
        int rightPadding = tileDimens.footerMarginLeft;
        int bottomPadding = tileDimens.footerMarginBottom;
        titleView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    /**
     * Re-initializes first if destroy ran, then binds the title and thumbnail; the section must be
     * non-null.
     */
    public void setTile(Context context, HomeViewSection section)
    {
        LogAdapter.verbose("TileView", "setValue() for Tile: ");
        super.setTile(context);
        if(titleView != null)
        {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(section.getSection());
            // Two lines are fixed in every case so all tiles get the same title height, whether
            // the title is short or long.
            titleView.setLines(2);
            titleView.setMaxLines(2);
            titleView.setMinLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
        else
        {
            LogAdapter.warn("TileView", "Tile title view not found.");
        }

        // A null thumbnail is accepted; setTileImageView substitutes the default thumbnail.
        Drawable d = section.getThumbnailDrawable();
        setTileImageView(d);
    }
}
