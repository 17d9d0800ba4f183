/*
 * Result codes handed to book-add callbacks: SUCCESS, or one failure or duplicate reason.
 */
package app.library;

public enum BookStatus {
    SUCCESS,
    ERROR_INVALID_PATH,
    ERROR_BOOK_NOT_PLAYABLE,
    ERROR_FILE_SCAN_SKIPPED,
    ERROR_SONY_INTERNAL_ERROR,
    STATUS_BOOKPATH_EXITS_IN_DUPLICATE,
    STATUS_BOOKPATH_EXISTS_IN_BOOKS,
    STATUS_SONY_BOOK_DUPLICATE,
    STATUS_BOOK_PROCESSING_FAILED;
}
