package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.GuiOperations;
import app.resources.GroupLayoutParams;

import app.library.DefaultThumbnails;

/**
 * Custom FrameLayout used to display Tile items on the screen.
 */
public class TileViewBase extends FrameLayout
{
    /**
     * True after destroy; setTile then runs initializeBase2 again before binding.
     */
    public boolean needsInit = false;
    public ImageView groupImage;
    public GroupLayoutParams tileDimens;

    /** Constructor for use when creating the View from code. */
    public TileViewBase(Context context)
    {
        super(context);
        // Runs in the constructor, so initViews in a subclass executes before that subclass's own
        // fields are initialized.
        initializeBase2(context);
    }

    /** Constructor for use when inflating the View from a layout. */
    public TileViewBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initializeBase2(context);
    }

    /**
     * This method needs to be overridden to create the view for this Tile
     */
    public void initViews(Context context)
    {
    }

    /**
     * Sets needsInit so a recycled tile rebuilds itself rather than using the released image view
     * and dimensions.
     */
    public void destroy()
    {
        if (groupImage != null)
        {
            groupImage.setImageDrawable(null);
            groupImage.destroyDrawingCache();
            groupImage = null;
        }
        tileDimens = null;
        needsInit = true;
    }

    /**
     * Apply layout parameters to the specified View,
     * using the configured tile dimensions.
     *
     * @param view The view to update the layout parameters for.
     */
    public final void applyLayoutParams(View view)
    {
        ViewGroup.LayoutParams groupLP = view.getLayoutParams();

        if (groupLP == null)
        {
            groupLP = new AbsListView.LayoutParams(tileDimens.itemWidth, tileDimens.coverHeight);
        }
        else
        {
            groupLP.width = tileDimens.itemWidth;
            groupLP.height = tileDimens.coverHeight;
        }
        // Apply these new layout parameters to the view.
        view.setLayoutParams(groupLP);
    }

    public final void initializeBase2(Context context)
    {
        LogAdapter.verbose("TileViewBase", "initializeBase()");
        // The dimensions must be set before initViews, because subclasses size their views from
        // them.
        tileDimens = ReaderApp.instance.getConfigHandler().groupParams;
        needsInit = false;
        initViews(context);
    }

    public void setGroupImage(ImageView groupImage)
    {
        this.groupImage = groupImage;
    }

    public void setTile(Context context)
    {
        LogAdapter.verbose("TileViewBase", "setValue() for Tile");
        if (needsInit)
        {
            LogAdapter.verbose("TileViewBase", "re-initializing TileView");
            initializeBase2(context);
        }
    }

    /**
     * Precondition: groupImage has been set through setGroupImage. The matrix fits the drawable
     * into tileWidth by imageHeight.
     */
    public void setTileImageView(Drawable d)
    {
        if (d == null)
        {
            // A null drawable falls back to the default thumbnail, so the tile always shows an
            // image.
            d = DefaultThumbnails.getDefaultThumbnail();
        }
        Matrix matrix = GuiOperations.getInstance().computeImageMatrix(d,
                (float)tileDimens.itemWidth,
                (float)tileDimens.imageHeight,
                false, false);
        groupImage.setImageMatrix(matrix);
        groupImage.setImageDrawable(d);

    }
}
