package app.callbacks;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Carries the outcome of adding a book (a BookStatus) back to a caller that waits on the
 * reference: the adder sets it and notifies while holding the reference's lock.
 */
public final class BookAddCallback {
    public final AtomicReference result;

    public BookAddCallback(AtomicReference result) {
        this.result = result;
    }
}
