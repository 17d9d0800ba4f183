package app.resources;

import com.draratro.drbd.reader.other.jp.R;

/**
 * Dimension resource ids, taken from the generated R.
 */
public abstract class DimenResourceIds {
    /**
     * Each field is a resource id, not a size. Read the size through Resources.getDimension or
     * getDimensionPixelSize, which gives it for the current screen density.
     */
    public static final int actionbar_size_top = R.dimen.actionbar_size_top;
    public static final int eulaactivity_layout_marginBottom = R.dimen.eulaactivity_layout_marginBottom;
    public static final int eulaactivity_layout_marginLeft = R.dimen.eulaactivity_layout_marginLeft;
    public static final int eulaactivity_layout_marginRight = R.dimen.eulaactivity_layout_marginRight;
    public static final int eulaactivity_layout_marginTop = R.dimen.eulaactivity_layout_marginTop;
    public static final int hybrid_bookshelf_gridview_item_for_grid_border = R.dimen.hybrid_bookshelf_gridview_item_for_grid_border;
    public static final int hybrid_title_indicator_text_size = R.dimen.hybrid_title_indicator_text_size;
    public static final int listview_bookarea_spacing_bottom = R.dimen.listview_bookarea_spacing_bottom;
    public static final int listview_bookarea_spacing_right = R.dimen.listview_bookarea_spacing_right;
    public static final int listview_bookarea_spacing_top = R.dimen.listview_bookarea_spacing_top;
    public static final int listview_spacing_left = R.dimen.listview_spacing_left;
    public static final int listview_spacing_right = R.dimen.listview_spacing_right;
    public static final int listview_thumbarea_download_icon_size = R.dimen.listview_thumbarea_download_icon_size;
    public static final int listview_thumbarea_height = R.dimen.listview_thumbarea_height;
    public static final int listview_thumbarea_width = R.dimen.listview_thumbarea_width;
    public static final int selectall_deselectall_spinnerlist_width = R.dimen.selectall_deselectall_spinnerlist_width;
}
