package platform;

/**
 * Told once when the connection to ReaderService is made (ReaderServiceBinding's one-shot
 * callback).
 */
public interface ReaderConnectionListener {

    /**
     * Called only once, so nothing here may rely on a later call.
     */
    void onReaderServiceConnected();
}
