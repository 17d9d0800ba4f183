package app.resources;

import com.draratro.drbd.reader.other.jp.R;

/**
 * Styleable arrays and attribute indexes of the project's own views, taken from the generated R.
 */
public abstract class DotIndicatorStyleable {
    /**
     * The int[] fields go to obtainStyledAttributes. Each int field is an index into the
     * TypedArray returned for its own array, not for another view's.
     */
    public static final int[] BoundedLinearLayout = R.styleable.BoundedLinearLayout;
    public static final int BoundedLinearLayout_max_height = R.styleable.BoundedLinearLayout_max_height;
    public static final int BoundedLinearLayout_max_width = R.styleable.BoundedLinearLayout_max_width;
    public static final int[] DotIndicator = R.styleable.DotIndicator;
    public static final int DotIndicator_counts = R.styleable.DotIndicator_counts;
    public static final int DotIndicator_diameter = R.styleable.DotIndicator_diameter;
    public static final int DotIndicator_item_color = R.styleable.DotIndicator_item_color;
    public static final int DotIndicator_selected = R.styleable.DotIndicator_selected;
    public static final int DotIndicator_selected_color = R.styleable.DotIndicator_selected_color;
    public static final int[] MenuBarView = R.styleable.MenuBarView;
    public static final int[] RotateAnimationView = R.styleable.RotateAnimationView;
    public static final int RotateAnimationView_image_border_background = R.styleable.RotateAnimationView_image_border_background;
    public static final int[] VerticalSeekBar = R.styleable.VerticalSeekBar;
    public static final int VerticalSeekBar_direction = R.styleable.VerticalSeekBar_direction;
}
