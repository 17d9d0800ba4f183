package app.library;

/**
 * Key of a ThumbnailCache made for one source of items.
 */
public interface ItemSource {
}
