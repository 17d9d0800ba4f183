/*
 * A one-method listener; its callers decide when afterScan runs.
 */
package app.library;

public interface ScanListener {
    void afterScan();
}
