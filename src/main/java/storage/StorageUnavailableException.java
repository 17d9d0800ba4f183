package storage;

/**
 * The storage a book is to be moved to is not mounted.
 */
public class StorageUnavailableException extends Exception {
    public StorageUnavailableException() {
        // Carries no message or cause; the type alone tells the reason.
        super();
    }
}
