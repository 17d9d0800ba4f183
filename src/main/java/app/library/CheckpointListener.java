package app.library;

/**
 * Told of each scan checkpoint once the thumbnail service reaches it in its queue.
 */
public interface CheckpointListener {
    void onCheckpoint(ScanEvent event);
}
