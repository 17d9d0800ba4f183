package app.library;

/**
 * An entry of the thumbnail service's queue: a book to make a thumbnail for, or a scan event that
 * is handed on to the checkpoint listeners in queue order.
 */
public interface ThumbnailTarget {
}
