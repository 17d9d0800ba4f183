package common;

/**
 * What the database listener hands its observers when a markup sync has finished; the reader
 * screen then prepares and reloads the page thumbnails of fixed-layout content.
 */
public class SyncFinishedNotification {
}
