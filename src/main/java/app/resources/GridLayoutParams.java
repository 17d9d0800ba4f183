package app.resources;

import android.content.res.Resources;

/**
 * Sizes of the library's grid view (one book per cell), in pixels or text sizes; filled by
 * ScreenLayoutManager.computeScreenParameters from the integer resources, scaled to the screen.
 */
public final class GridLayoutParams {
    /**
     * The int fields hold pixel or text sizes that are already scaled, not resource ids.
     */
    public Resources resources;
    public int columnCount;
    public int itemWidth;
    public int imageHeight;
    public int horizontalMargin;
    public int horizontalSpacing;
    public int verticalMargin;
    public int verticalSpacing;
    public int footerFontSize;
    public int footerMarginLeft;
    public int footerMarginRight;
    public int footerMarginTop;
    public int downloadBadgeSize;
    public int sampleTextSize;
    public int sampleTextVerticalPadding;
    public int expiredTextSize;
    public int expiredTextVerticalPadding;
    public int statusTagTextSize;
    public int progressBarHeight;
    public int progressBarLabelSize;
    public int progressBarLabelOffset;
    public int progressBarLabelMargin;
}
