/*
 * Checked exception with no fields or message of its own.
 */
package app.library;

public final class ReaderException extends Exception {
}
