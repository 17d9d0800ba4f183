package storage;

/**
 * The destination storage has less free space than the file to be moved.
 */
public class LowStorageException extends Exception {
    public LowStorageException() {
        // Carries no message or cause; the type alone tells the reason.
        super();
    }
}
