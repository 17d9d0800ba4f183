/*
 * Receives a boolean result when a fetch finishes.
 */
package app.library;

public interface FetchCallback {
    void onFetchCompleteResult(boolean z);
}
