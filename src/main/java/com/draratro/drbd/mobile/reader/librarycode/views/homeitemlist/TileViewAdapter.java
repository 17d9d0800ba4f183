/*
 * Turns a list of home sections into grid tiles. getView either reuses the recycled convertView
 * when it has the tile class for the item's view type, or creates a new tile and records it in
 * mTileViews. It then binds the section with setTile and marks the tile's border as selected when
 * its position is in selectedPositions. cleanupView and cleanup call destroy on every recorded
 * tile. cleanup also releases the items and the selection set.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.draratro.drbd.mobile.reader.librarycode.db.models.HomeViewSection;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.resources.ViewIds;

/**
 * Adapter class for Tile View
 */
public class TileViewAdapter extends ArrayAdapter<HomeViewSection>
{
   public final Context context;
    /**
     * Always non-null after construction, because the constructor swaps a null list for an empty
     * one. cleanup sets it to null.
     */
    public List<HomeViewSection> items;
    public HashSet<TileView> mTileViews;
    public Set<Integer> selectedPositions;

    /**
     * Releases the held items, selections and tile views.
     */
    public void cleanup()
    {
        LogAdapter.verbose("TileViewAdapter", "cleanUp");

        if (selectedPositions != null) {
            selectedPositions.clear();
            selectedPositions = null;
        }
        if (items != null)
        {
            items.clear();
        }
        items = null;

        if (mTileViews != null)
        {
            // destroy sets needsInit on each tile, so a tile that is still recycled re-inflates
            // its layout on its next setTile.
            for (TileView tv : mTileViews)
            {
                tv.destroy();
            }
            mTileViews.clear();
            mTileViews = null;
        }
    }

    public void cleanupView()
    {
        if (mTileViews != null) {
            LogAdapter.verbose("TileViewAdapter", "cleanUpView: mTileViews size: " + mTileViews.size());
            for (TileView tv : mTileViews) {
                tv.destroy();
            }
            // The set is emptied but kept, so getView can go on tracking tiles created after this
            // call.
            mTileViews.clear();
        }
    }
    public TileViewAdapter(Context context, int layoutResourceId, List<HomeViewSection> data)
    {
        super(context, layoutResourceId, data);
        this.context = context;
        // A null data list becomes an empty list, so getCount returns 0 instead of failing. The
        // super constructor still receives the original argument.
        this.items = (data == null) ? new ArrayList<HomeViewSection>() : data;
        mTileViews = new HashSet<TileView>();
    }

    @Override
    public int getCount()
    {
        LogAdapter.verbose("TileViewAdapter", "getCount() is called  mHomeItemList size: "
                + items.size());

        return items.size();
    }

    @Override
    public HomeViewSection getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public int getViewTypeCount()
    {
        // Declaring two types makes the grid recycle convertViews only within the same type, so
        // one tile class is never handed to the other.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every tile uses the regular tile view type.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TileView tile = null;
        int type = getItemViewType(position);

        // Type 0 is the Sony Rewards tile, type 1 the regular tile.
        if (type == 0)
        {
            if (convertView != null && convertView instanceof SonyRewardsTileView)
            {
                tile = (SonyRewardsTileView) convertView;
            }
            else
            {
                tile = new SonyRewardsTileView(context);
                mTileViews.add(tile);
            }

        }
        else if (type == 1)
        {
            if (convertView != null && convertView instanceof TileView)
            {
                tile = (TileView) convertView;
            }
            else
            {
                tile = new TileView(context);
                // Only newly created tiles are added. A recycled convertView was added when it was
                // created, so the set holds one entry per tile.
                mTileViews.add(tile);
            }
        }

        LogAdapter.debug("TileViewAdapter", "getView is called at position:" +
                position + ", mTileViews size: " + mTileViews.size());

        // Bind the section to the tile.
        tile.setTile(context, getItem(position));
        //Every once and awhile, there may be no border...
        View border = tile.findViewById(ViewIds.grid_border);
        if ( border != null){
            // Reads selectedPositions, so setSelectedItemsPositions must have been called before
            // the first tile with a border is bound.
            border.setSelected(selectedPositions.contains(position));
        }
        return tile;
    }

    /**
     * Sets the selected items in the grid
     */
    public void setSelectedItemsPositions(Set<Integer> selectedItems) {
        // Stores the caller's set itself, so the caller's later changes to it show up the next
        // time getView binds a tile.
        this.selectedPositions = selectedItems;
    }

}
