/*
 * Stages of a background task; AsyncTaskHandler sets FINISHED after delivering the result.
 */
package app.library;

public enum AsyncTaskStatus {
    PENDING,
    RUNNING,
    FINISHED
}
