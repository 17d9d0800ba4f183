package app.library;

/**
 * Scan lifecycle checkpoints, queued behind the thumbnail requests of the scan. The order of the
 * constants is the one ScanCheckpointHandler dispatches on.
 */
public enum ScanEvent implements ThumbnailTarget {
    /**
     * Reordering these constants changes ScanCheckpointHandler's dispatch, which depends on this
     * order.
     */
    SD_SCAN_STARTED,
    SD_SCAN_COMPLETED,
    SD_SCAN_CANCELED
}
