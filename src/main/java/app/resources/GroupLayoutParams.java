package app.resources;

import android.content.res.Resources;

/**
 * Sizes of the library's group view and the home screen's tiles (one cover with a title footer
 * per cell); filled by ScreenLayoutManager.computeScreenParameters, scaled to the screen.
 */
public final class GroupLayoutParams {
    /**
     * The int fields hold values scaled to this screen, not the raw resource numbers.
     */
    public Resources resources;
    public int columnCount;
    public int itemWidth;
    public int imageHeight;
    public int coverHeight;
    public int footerHeight;
    public int horizontalMargin;
    public int horizontalSpacing;
    public int verticalMargin;
    public int verticalSpacing;
    public int footerFontSize;
    public int footerMarginLeft;
    public int footerMarginTop;
    public int footerMarginBottom;
    public int titleCountSpacing;
}
