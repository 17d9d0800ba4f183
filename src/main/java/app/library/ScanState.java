/*
 * Mutable holder pairing a counter, starting at zero, with an enabled flag.
 */
package app.library;

public final class ScanState {
    public int count = 0;
    public boolean enabled;
}
