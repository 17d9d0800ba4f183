/*
 * Checked exception with no fields; ReaderLaunchRetryTask catches it around a reader launch.
 */
package app.library;

public final class ReaderActivityBusyException extends Exception {
}
