package app.resources;

import com.draratro.drbd.reader.other.jp.R;

/**
 * Integer resource ids used for the screen layout, taken from the generated R.
 */
public abstract class IntegerResourceIds {
    /**
     * Each field is a resource id, not the number itself. The number comes from
     * Resources.getInteger when it is read. Integer resources can be given per configuration
     * qualifier, so the same id may give different numbers on different screens or orientations.
     * The grid numbers are then scaled to the screen before views use them, so the resource holds
     * an unscaled base value.
     */
    public static final int grid_column_count = R.integer.grid_column_count;
    public static final int grid_horizontal_margin = R.integer.grid_horizontal_margin;
    public static final int grid_horizontal_spacing = R.integer.grid_horizontal_spacing;
    public static final int grid_item_download_badge_size = R.integer.grid_item_download_badge_size;
    public static final int grid_item_expired_text_size = R.integer.grid_item_expired_text_size;
    public static final int grid_item_expired_text_vertical_padding = R.integer.grid_item_expired_text_vertical_padding;
    public static final int grid_item_footer_enhanced_icon_height = R.integer.grid_item_footer_enhanced_icon_height;
    public static final int grid_item_footer_icon_spacing = R.integer.grid_item_footer_icon_spacing;
    public static final int grid_item_footer_margin_bottom = R.integer.grid_item_footer_margin_bottom;
    public static final int grid_item_footer_margin_left = R.integer.grid_item_footer_margin_left;
    public static final int grid_item_footer_margin_right = R.integer.grid_item_footer_margin_right;
    public static final int grid_item_footer_margin_top = R.integer.grid_item_footer_margin_top;
    public static final int grid_item_footer_new_icon_size = R.integer.grid_item_footer_new_icon_size;
    public static final int grid_item_footer_spacing_between_title_and_new_icon = R.integer.grid_item_footer_spacing_between_title_and_new_icon;
    public static final int grid_item_footerfontsize = R.integer.grid_item_footerfontsize;
    public static final int grid_item_imageheight = R.integer.grid_item_imageheight;
    public static final int grid_item_progress_bar_height = R.integer.grid_item_progress_bar_height;
    public static final int grid_item_progress_bar_label_margin = R.integer.grid_item_progress_bar_label_margin;
    public static final int grid_item_progress_bar_label_size = R.integer.grid_item_progress_bar_label_size;
    public static final int grid_item_progress_bar_label_spacing = R.integer.grid_item_progress_bar_label_spacing;
    public static final int grid_item_sample_text_size = R.integer.grid_item_sample_text_size;
    public static final int grid_item_sample_text_vertical_padding = R.integer.grid_item_sample_text_vertical_padding;
    public static final int grid_item_statustag_text_size = R.integer.grid_item_statustag_text_size;
    public static final int grid_item_width = R.integer.grid_item_width;
    public static final int grid_vertical_margin = R.integer.grid_vertical_margin;
    public static final int grid_vertical_spacing = R.integer.grid_vertical_spacing;
    /**
     * The group numbers size the group view and the home screen tiles. They are read and scaled
     * the same way as the grid numbers.
     */
    public static final int group_column_count = R.integer.group_column_count;
    public static final int group_horizontal_margin = R.integer.group_horizontal_margin;
    public static final int group_horizontal_spacing = R.integer.group_horizontal_spacing;
    public static final int group_item_footer_margin_bottom = R.integer.group_item_footer_margin_bottom;
    public static final int group_item_footer_margin_left = R.integer.group_item_footer_margin_left;
    public static final int group_item_footer_margin_right = R.integer.group_item_footer_margin_right;
    public static final int group_item_footer_margin_top = R.integer.group_item_footer_margin_top;
    public static final int group_item_footer_spacing_between_title_and_count = R.integer.group_item_footer_spacing_between_title_and_count;
    public static final int group_item_footerfontsize = R.integer.group_item_footerfontsize;
    public static final int group_item_footerheight = R.integer.group_item_footerheight;
    public static final int group_item_imageheight = R.integer.group_item_imageheight;
    public static final int group_item_width = R.integer.group_item_width;
    public static final int group_vertical_margin = R.integer.group_vertical_margin;
    public static final int group_vertical_spacing = R.integer.group_vertical_spacing;
    /**
     * The list numbers size rows of the list view.
     */
    public static final int list_expired_text_size = R.integer.list_expired_text_size;
    public static final int list_expired_text_vertical_padding = R.integer.list_expired_text_vertical_padding;
    public static final int list_progress_bar_height = R.integer.list_progress_bar_height;
    public static final int list_progress_bar_label_margin = R.integer.list_progress_bar_label_margin;
    public static final int list_progress_bar_label_size = R.integer.list_progress_bar_label_size;
    public static final int list_progress_bar_label_spacing = R.integer.list_progress_bar_label_spacing;
    public static final int list_sample_text_size = R.integer.list_sample_text_size;
    public static final int list_sample_text_vertical_padding = R.integer.list_sample_text_vertical_padding;
    public static final int list_statustag_text_size = R.integer.list_statustag_text_size;
}
