package app.resources;

/**
 * Four margins, in left, top, right, bottom order.
 */
public final class Margins {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    /**
     * The order is left, top, right, bottom. All four are floats, so swapped arguments compile
     * without error.
     */
    public Margins(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
