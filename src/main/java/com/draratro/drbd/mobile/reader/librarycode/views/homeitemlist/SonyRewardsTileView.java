/*
 * Fills a home-screen rewards tile from a HomeViewSectionStore with the user's point total, the
 * points about to expire and the time of the last rewards update. initViews inflates the tile
 * layout and keeps references to its labels and layouts. setTile then shows or hides those layouts
 * according to login state and the data present, and sets the tile image. destroy drops the point
 * text references before the base teardown. Until initViews runs, the view fields are null and
 * setTile skips most view updates.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.models.HomeViewSection;
import com.draratro.drbd.mobile.reader.librarycode.db.models.HomeViewSectionStore;
import com.draratro.drbd.reader.android.util.LogAdapter;

import dates.RelativeDateFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

/**
 * For Sony Rewards tile (also has the rewards status "sub-tile")
 */
public class SonyRewardsTileView extends TileView {

    /**
     * Set by initViews from the inflated layout and cleared by destroy.
     */
    public TextView totalPointsLabel;
    public TextView totalPointsText;
    public TextView expiringPointsLabel;
    public TextView expiringPointsText;

    /**
     * Containers whose visibility setTile switches; destroy does not clear these.
     */
    public View totalPointsLayout;
    public View expiringPointsLayout;
    public View updateTimeLayout;
    public TextView updateTimeText;

    public SonyRewardsTileView(Context context) {
        super(context);
    }

    public SonyRewardsTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void initViews(Context context) {
        // Drops the children of an earlier inflation, so a tile re-initialized after destroy holds one copy.
        removeAllViews();
        // Inflated with this tile as parent, so lookups on the returned view search the tile
        // itself.
        final View view = View.inflate(context, LayoutIds.view_tile_view_sony_rewards, this);
        this.totalPointsLayout = view.findViewById(ViewIds.layoutTotalPoints);
        this.expiringPointsLayout = view.findViewById(ViewIds.layoutExpiringPoints);
        this.updateTimeLayout = view.findViewById(ViewIds.layoutUpdateTime);

        this.totalPointsLabel = (TextView) view.findViewById(ViewIds.textTotalPointsLabel);
        this.totalPointsText = (TextView) view.findViewById(ViewIds.textTotalPoints);
        this.expiringPointsLabel = (TextView) view.findViewById(ViewIds.textExpiringPointsLabel);
        this.expiringPointsText = (TextView) view.findViewById(ViewIds.textExpiringPoints);
        this.updateTimeText = (TextView) view.findViewById(ViewIds.textUpdateTime);

        // The thumbnail image view in the layout becomes the tile's group image.
        setGroupImage((ImageView) view.findViewById(ViewIds.downloading_thumb_image_new));

        applyLayoutParams(view);
    }

    @Override
    public void destroy() {
        // Only the four point text views are cleared here; the layouts and the update-time text
        // keep their references.
        this.totalPointsLabel = null;
        this.totalPointsText = null;
        this.expiringPointsLabel = null;
        this.expiringPointsText = null;
        super.destroy();
    }

    @Override
    public void setTile(Context context, HomeViewSection tile) {
        // The base tile setup runs before the type check, so it also runs for a section of the
        // wrong type, which then returns without an image being set.
        super.setTile(context);
        if (!(tile instanceof HomeViewSectionStore)) {
            LogAdapter.warn("TileView", "Type mismatch - tile not instance of HomeViewSectionStore!");
            return;
        }
        HomeViewSectionStore section = (HomeViewSectionStore) tile;

        // When logged out, all three sections are hidden. When logged in, they are shown only if
        // an update time exists; without one, a warning is logged and visibility stays as it was.
        if (ClientConfigMgr.loggedIn()) {
            final Date updatedTime = section.getRewardsUpdatedTime();
            if ( updatedTime != null) {
                if (this.totalPointsLayout != null) {
                    this.totalPointsLayout.setVisibility(View.VISIBLE);
                }
                if (this.expiringPointsLayout != null) {
                    this.expiringPointsLayout.setVisibility(View.VISIBLE);
                }
                if (this.updateTimeLayout != null) {
                    this.updateTimeLayout.setVisibility(View.VISIBLE);
                }
                if (this.totalPointsLabel != null) {
                    this.totalPointsLabel.setText(context.getString(ResourceIds.STR_POINT_TOTAL));
                }
                if (this.totalPointsText != null) {
                    // The point count is shown as a plain decimal string.
                    this.totalPointsText.setText("" + section.getRewardPoints());
                } else {
                    LogAdapter.warn("TileView", "Tile points not found.");
                }
                if (this.expiringPointsText != null) {
                    // Zero or negative expiring points hide the expiring row. Otherwise the label
                    // shows the expiry date as month/day, so March 3 gives "03/03".
                    if (section.getExpiringPoints() > 0) {
                        this.expiringPointsText.setText("" + section.getExpiringPoints());
                        String expiringLabel =
                                String.format(context.getString(ResourceIds.STR_POINT_EXPIRING), new SimpleDateFormat("MM/dd").format(section.getExpiringDate()));
                        expiringPointsLabel.setText(expiringLabel);
                    } else {
                        this.expiringPointsLayout.setVisibility(View.GONE);
                    }
                } else {
                    LogAdapter.warn("TileView", "Tile points not found.");
                }
                if (this.updateTimeText!= null) {
                    // The update time reads as the relative date followed by the 24-hour time,
                    // such as "<date> 14:05", placed into the localized format string.
                    String updatedtimeDisplayFormat = context.getString(ResourceIds.STR_SONYPOINT_UPDATEDTIME);
                    String updatedDate = RelativeDateFormatter.formatDate(context, updatedTime);
                    String updatedTimeStr =  updatedDate + " " + new SimpleDateFormat("HH:mm").format(updatedTime);
                    updatedTimeStr = String.format(updatedtimeDisplayFormat, updatedTimeStr);
                    this.updateTimeText.setText(updatedTimeStr);
                } else {
                    // Without the update-time text, all three sections are hidden, even though the
                    // point texts were already set.
                    if (this.totalPointsLayout != null) {
                        this.totalPointsLayout.setVisibility(View.GONE);
                    }
                    if (this.expiringPointsLayout != null) {
                        this.expiringPointsLayout.setVisibility(View.GONE);
                    }
                    if (this.updateTimeLayout != null) {
                        this.updateTimeLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                LogAdapter.warn("TileView", "UpdateTime not found.");
            }

        } else {
            if (this.totalPointsLayout != null) {
                this.totalPointsLayout.setVisibility(View.GONE);
            }
            if (this.expiringPointsLayout != null) {
                this.expiringPointsLayout.setVisibility(View.GONE);
            }
            if (this.updateTimeLayout != null) {
                this.updateTimeLayout.setVisibility(View.GONE);
            }
        }

        // The image is set for any section of the right type, whether or not the user is logged
        // in.
        Drawable drawable = section.getThumbnailDrawable();
        setTileImageView(drawable);
    }


}
