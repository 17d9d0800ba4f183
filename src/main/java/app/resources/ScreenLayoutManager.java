/*
 * Computes pixel sizes for three library layouts (grid, group and list) from the default display's
 * metrics and from integer or dimension resources. The constructor gives each of the three
 * parameter objects the context's Resources and then calls computeScreenParameters. That method
 * reads the display width. For grid and group it derives one scale factor that stretches the
 * configured margins, spacings and item widths to the screen width, and applies it to both
 * horizontal and vertical values. List values are copied without scaling. getInstance keeps one
 * shared manager, whose public parameter objects are overwritten in place on every recompute.
 */
package app.resources;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.draratro.drbd.reader.android.util.LogAdapter;

public final class ScreenLayoutManager
{
    /**
     * Shared instance created by getInstance; the constructor is public as well, so other
     * instances can exist alongside it.
     */
    public static ScreenLayoutManager instance;
    /**
     * Reused buffer that display.getMetrics fills on each recompute.
     */
    public final DisplayMetrics displayMetrics = new DisplayMetrics();
    public final Display display;
    /**
     * Width in pixels from the last computeScreenParameters call; both scaled layouts divide it
     * among their columns.
     */
    public int screenWidth;
    /**
     * Multiplier applied on top of the horizontal scale for vertical values; it is reset to 1.0 on
     * every recompute, so the vertical and horizontal factors come out equal.
     */
    public float densityRatio;
    public final GridLayoutParams gridParams;
    public final GroupLayoutParams groupParams;
    public final ListLayoutParams listParams;

    /**
     * Creates the shared manager on the first call; later calls ignore their argument and return
     * the existing one, whose values reflect the display at creation unless
     * computeScreenParameters runs again. Synchronized so concurrent first calls build only one
     * instance.
     */
    public static synchronized ScreenLayoutManager getInstance(
        final ContextWrapper contextWrapper) {
        if (instance == null) {
            instance = new ScreenLayoutManager(contextWrapper);
        }
        return instance;
    }

    /**
     * computeScreenParameters reads each parameter object's resources field, so that call has to
     * stay after all three assignments.
     */
    public ScreenLayoutManager(ContextWrapper contextWrapper) {
        // The default display is captured once here, and its metrics are read again on every
        // recompute.
        final WindowManager windowManager = (WindowManager)contextWrapper.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        gridParams = new GridLayoutParams();
        LogAdapter.verbose("h0", "Constructor");
        gridParams.resources = contextWrapper.getResources();
        groupParams = new GroupLayoutParams();
        LogAdapter.verbose("i0", "Constructor");
        groupParams.resources = contextWrapper.getResources();
        listParams = new ListLayoutParams();
        listParams.resources = contextWrapper.getResources();
        this.computeScreenParameters();
    }

    /**
     * Re-reads every value from resources before scaling it, so a repeated call replaces the
     * earlier results instead of scaling already-scaled numbers.
     */
    public final void computeScreenParameters() {
        LogAdapter.verbose("n1", "getDisplayMetricsAndComputeValues");
        this.display.getMetrics(this.displayMetrics);
        this.screenWidth = this.displayMetrics.widthPixels;
        this.densityRatio = 1.0f;
        // The ydpi/xdpi ratio is only checked and logged: outside 0.95 to 1.05 it produces a
        // warning, and densityRatio keeps 1.0 either way. The zero test keeps the code from
        // dividing by a zero xdpi.
        if (this.displayMetrics.xdpi != 0.0f) {
            final float n = this.displayMetrics.ydpi / this.displayMetrics.xdpi;
            if (n < 0.95 || n > 1.05) {
                LogAdapter.warn("n1", "Ignored Y/X density ratio deviates a lot from anticipated value of 1. Value: " + n);
            }
        }
        else {
            LogAdapter.warn("n1", "Ignored Y/X density ratio. xdpi Value is 0.");
        }

        // Grid view: the XML values are scaled so that the columns fill the screen width
        final float gridWidth = this.screenWidth;
        final float gridRatio = this.densityRatio;
        final GridLayoutParams grid = this.gridParams;
        LogAdapter.verbose("h0", "setCurrentScreenParameters: Screen Width: " + gridWidth + ", Density Ratio: " + gridRatio);
        final Resources gridResources = grid.resources;
        grid.columnCount = gridResources.getInteger(IntegerResourceIds.grid_column_count);
        gridResources.getInteger(IntegerResourceIds.grid_item_footer_spacing_between_title_and_new_icon);
        grid.footerMarginTop = gridResources.getInteger(IntegerResourceIds.grid_item_footer_margin_top);
        gridResources.getInteger(IntegerResourceIds.grid_item_footer_margin_bottom);
        LogUtil2.appendAndLog(grid.columnCount, "ScreenConfiguration", new StringBuilder("(Grid)Gridview column count: "));
        grid.itemWidth = gridResources.getInteger(IntegerResourceIds.grid_item_width);
        grid.imageHeight = gridResources.getInteger(IntegerResourceIds.grid_item_imageheight);
        grid.sampleTextVerticalPadding = gridResources.getInteger(IntegerResourceIds.grid_item_sample_text_vertical_padding);
        grid.expiredTextVerticalPadding = gridResources.getInteger(IntegerResourceIds.grid_item_expired_text_vertical_padding);
        grid.horizontalMargin = gridResources.getInteger(IntegerResourceIds.grid_horizontal_margin);
        grid.horizontalSpacing = gridResources.getInteger(IntegerResourceIds.grid_horizontal_spacing);
        grid.verticalMargin = gridResources.getInteger(IntegerResourceIds.grid_vertical_margin);
        grid.verticalSpacing = gridResources.getInteger(IntegerResourceIds.grid_vertical_spacing);
        // Column count and the font and text sizes read in this block are kept as stored and never
        // scaled.
        grid.footerFontSize = gridResources.getInteger(IntegerResourceIds.grid_item_footerfontsize);
        grid.footerMarginLeft = gridResources.getInteger(IntegerResourceIds.grid_item_footer_margin_left);
        grid.footerMarginRight = gridResources.getInteger(IntegerResourceIds.grid_item_footer_margin_right);
        gridResources.getInteger(IntegerResourceIds.grid_item_footer_new_icon_size);
        gridResources.getInteger(IntegerResourceIds.grid_item_footer_enhanced_icon_height);
        gridResources.getInteger(IntegerResourceIds.grid_item_footer_icon_spacing);
        grid.downloadBadgeSize = gridResources.getInteger(IntegerResourceIds.grid_item_download_badge_size);
        grid.sampleTextSize = gridResources.getInteger(IntegerResourceIds.grid_item_sample_text_size);
        grid.expiredTextSize = gridResources.getInteger(IntegerResourceIds.grid_item_expired_text_size);
        grid.statusTagTextSize = gridResources.getInteger(IntegerResourceIds.grid_item_statustag_text_size);
        grid.progressBarHeight = gridResources.getInteger(IntegerResourceIds.grid_item_progress_bar_height);
        grid.progressBarLabelSize = gridResources.getInteger(IntegerResourceIds.grid_item_progress_bar_label_size);
        // The label offset is the label spacing plus the still unscaled bar height, and this sum
        // is scaled vertically further down.
        grid.progressBarLabelOffset = gridResources.getInteger(IntegerResourceIds.grid_item_progress_bar_label_spacing) + grid.progressBarHeight;
        // Kept in a local because the grid's progressBarLabelMargin is assigned only once the
        // scale is known.
        final int gridLabelMargin = gridResources.getInteger(IntegerResourceIds.grid_item_progress_bar_label_margin);
        final int gridColumns = grid.columnCount;
        final int gridItemWidth = grid.itemWidth;
        final int gridSpacing = grid.horizontalSpacing;
        final int gridMargin = grid.horizontalMargin;
        // The denominator is the configured total width: two outer margins, columns minus one
        // gaps, and all items. Example: width 1080, margin 10, spacing 10 and 3 columns of 300
        // give 20 + 20 + 900 = 940, so the scale is 1080 / 940 ≈ 1.149. A zero total would make
        // this float division infinite.
        final float gridScale = gridWidth / (gridMargin * 2 + ((gridColumns - 1) * gridSpacing + gridColumns * gridItemWidth));
        // With densityRatio at 1.0 this equals gridScale.
        final float gridVerticalScale = gridRatio * gridScale;
        // Each cast rounds down: in the example the item becomes 344 and the margin and spacing 11
        // each, so 3×344 + 2×11 + 2×11 = 1076, four pixels short of 1080.
        grid.itemWidth = (int)(gridItemWidth * gridScale);
        grid.horizontalMargin = (int)(gridMargin * gridScale);
        grid.horizontalSpacing = (int)(gridSpacing * gridScale);
        // Footer side margins, the badge size and the label margin follow the horizontal factor;
        // heights, top margins, vertical spacing and paddings use the vertical one.
        grid.footerMarginLeft = (int)(grid.footerMarginLeft * gridScale);
        grid.footerMarginRight = (int)(grid.footerMarginRight * gridScale);
        grid.footerMarginTop = (int)(grid.footerMarginTop * gridVerticalScale);
        grid.verticalMargin = (int)(grid.verticalMargin * gridVerticalScale);
        grid.verticalSpacing = (int)(grid.verticalSpacing * gridVerticalScale);
        grid.imageHeight = (int)(grid.imageHeight * gridVerticalScale);
        grid.sampleTextVerticalPadding = (int)(grid.sampleTextVerticalPadding * gridVerticalScale);
        grid.expiredTextVerticalPadding = (int)(grid.expiredTextVerticalPadding * gridVerticalScale);
        grid.downloadBadgeSize = (int)(grid.downloadBadgeSize * gridScale);
        // Bar height and label offset are scaled separately, so rounding can make the scaled
        // offset differ by a pixel from the scaled spacing plus the scaled height.
        grid.progressBarHeight = (int)(grid.progressBarHeight * gridVerticalScale);
        grid.progressBarLabelOffset = (int)(grid.progressBarLabelOffset * gridVerticalScale);
        // Scaled horizontally, unlike the other progress-bar values.
        grid.progressBarLabelMargin = (int)(gridLabelMargin * gridScale);

        // Group view: scaled the same way as the grid view
        final float groupWidth = this.screenWidth;
        final float groupRatio = this.densityRatio;
        final GroupLayoutParams group = this.groupParams;
        LogAdapter.verbose("i0", "setCurrentScreenParameters: Screen Width: " + groupWidth + ", Density Ratio: " + groupRatio);
        final Resources groupResources = group.resources;
        group.columnCount = groupResources.getInteger(IntegerResourceIds.group_column_count);
        LogUtil2.appendAndLog(group.columnCount, "ScreenConfiguration", new StringBuilder("(Group)Gridview column count: "));
        group.itemWidth = groupResources.getInteger(IntegerResourceIds.group_item_width);
        group.imageHeight = groupResources.getInteger(IntegerResourceIds.group_item_imageheight);
        group.footerHeight = groupResources.getInteger(IntegerResourceIds.group_item_footerheight);
        group.horizontalMargin = groupResources.getInteger(IntegerResourceIds.group_horizontal_margin);
        group.horizontalSpacing = groupResources.getInteger(IntegerResourceIds.group_horizontal_spacing);
        group.verticalMargin = groupResources.getInteger(IntegerResourceIds.group_vertical_margin);
        group.verticalSpacing = groupResources.getInteger(IntegerResourceIds.group_vertical_spacing);
        group.footerFontSize = groupResources.getInteger(IntegerResourceIds.group_item_footerfontsize);
        group.footerMarginLeft = groupResources.getInteger(IntegerResourceIds.group_item_footer_margin_left);
        groupResources.getInteger(IntegerResourceIds.group_item_footer_margin_right);
        group.footerMarginTop = groupResources.getInteger(IntegerResourceIds.group_item_footer_margin_top);
        group.footerMarginBottom = groupResources.getInteger(IntegerResourceIds.group_item_footer_margin_bottom);
        final int titleCountSpacing = groupResources.getInteger(IntegerResourceIds.group_item_footer_spacing_between_title_and_count);
        final int groupImageHeight = group.imageHeight;
        final int groupColumns = group.columnCount;
        final int groupItemWidth = group.itemWidth;
        final int groupSpacing = group.horizontalSpacing;
        final int groupMargin = group.horizontalMargin;
        // Same formula as the grid denominator, built from the group's own column count, item
        // width, spacing and margin; a zero total gives an infinite scale here too.
        final float groupScale = groupWidth / (groupMargin * 2 + ((groupColumns - 1) * groupSpacing + groupColumns * groupItemWidth));
        final float groupVerticalScale = groupRatio * groupScale;
        group.itemWidth = (int)(groupItemWidth * groupScale);
        group.horizontalMargin = (int)(groupMargin * groupScale);
        group.horizontalSpacing = (int)(groupSpacing * groupScale);
        group.verticalMargin = (int)(group.verticalMargin * groupVerticalScale);
        group.verticalSpacing = (int)(group.verticalSpacing * groupVerticalScale);
        group.imageHeight = (int)(groupImageHeight * groupVerticalScale);
        group.footerHeight = (int)(group.footerHeight * groupVerticalScale);
        group.footerMarginLeft = (int)(group.footerMarginLeft * groupScale);
        group.footerMarginTop = (int)(group.footerMarginTop * groupVerticalScale);
        group.footerMarginBottom = (int)(group.footerMarginBottom * groupVerticalScale);
        // Title-to-count spacing is scaled horizontally from its local copy.
        group.titleCountSpacing = (int)(titleCountSpacing * groupScale);
        // coverHeight is always the scaled image height.
        group.coverHeight = group.imageHeight;

        // List view: values are taken from the resources without scaling
        final ListLayoutParams list = this.listParams;
        LogAdapter.verbose("j0", "readCurrentScreenParameters()");
        LogAdapter.verbose("j0", "readValuesFromXml");
        final Resources listResources = list.resources;
        list.sampleTextSize = listResources.getInteger(IntegerResourceIds.list_sample_text_size);
        list.sampleTextVerticalPadding = listResources.getInteger(IntegerResourceIds.list_sample_text_vertical_padding);
        list.expiredTextSize = listResources.getInteger(IntegerResourceIds.list_expired_text_size);
        list.expiredTextVerticalPadding = listResources.getInteger(IntegerResourceIds.list_expired_text_vertical_padding);
        list.statusTagTextSize = listResources.getInteger(IntegerResourceIds.list_statustag_text_size);
        list.progressBarHeight = listResources.getInteger(IntegerResourceIds.list_progress_bar_height);
        list.progressBarLabelSize = listResources.getInteger(IntegerResourceIds.list_progress_bar_label_size);
        // As in the grid, the offset adds the label spacing to the bar height, but here both stay
        // unscaled.
        list.progressBarLabelOffset = listResources.getInteger(IntegerResourceIds.list_progress_bar_label_spacing) + list.progressBarHeight;
        list.progressBarLabelMargin = listResources.getInteger(IntegerResourceIds.list_progress_bar_label_margin);
        // getDimension returns a pixel size as a float; the border is rounded up with ceil, while
        // the dimensions below are truncated by the int cast.
        list.gridBorder = (int)Math.ceil(listResources.getDimension(DimenResourceIds.hybrid_bookshelf_gridview_item_for_grid_border));
        list.spacingLeft = (int)listResources.getDimension(DimenResourceIds.listview_spacing_left);
        list.spacingRight = (int)listResources.getDimension(DimenResourceIds.listview_spacing_right);
        list.thumbAreaWidth = (int)listResources.getDimension(DimenResourceIds.listview_thumbarea_width);
        list.thumbAreaHeight = (int)listResources.getDimension(DimenResourceIds.listview_thumbarea_height);
        list.downloadIconSize = (int)listResources.getDimension(DimenResourceIds.listview_thumbarea_download_icon_size);
        // The top, bottom and right book-area spacings each include the border, so gridBorder must
        // be computed first; for example, a 1.5 px border becomes 2, and a 12.0 px top spacing
        // then becomes 14.
        list.bookAreaSpacingTop = (int)listResources.getDimension(DimenResourceIds.listview_bookarea_spacing_top) + list.gridBorder;
        list.bookAreaSpacingBottom = (int)listResources.getDimension(DimenResourceIds.listview_bookarea_spacing_bottom) + list.gridBorder;
        list.bookAreaSpacingRight = (int)listResources.getDimension(DimenResourceIds.listview_bookarea_spacing_right) + list.gridBorder;
    }
}
