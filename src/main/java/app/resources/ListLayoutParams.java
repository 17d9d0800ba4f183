package app.resources;

import android.content.res.Resources;

/**
 * Sizes of the library's list view (one book per row); filled by
 * ScreenLayoutManager.computeScreenParameters from the resources, unscaled.
 */
public final class ListLayoutParams {
    /**
     * Unlike the grid and group sizes, these values are used as the resources give them, with no
     * scaling to the screen.
     */
    public Resources resources;
    public int spacingLeft;
    public int spacingRight;
    public int thumbAreaWidth;
    public int thumbAreaHeight;
    public int downloadIconSize;
    public int gridBorder;
    public int bookAreaSpacingTop;
    public int bookAreaSpacingBottom;
    public int bookAreaSpacingRight;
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
