package app.library;

/**
 * A row of nine values, shown by ThumbnailCache.toString for a cache made from an ItemSource.
 */
public final class ItemBuffer {
    public final float[] values = new float[9];
}
