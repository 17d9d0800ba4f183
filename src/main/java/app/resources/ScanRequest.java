/*
 * Holds per-scan flags: post-entitlement origin and cancellation.
 */
package app.resources;

public final class ScanRequest {

    public static final int DEFAULT_MODE = 0;

    public boolean postExecuteEntitlement;
    public boolean cancelled;
}
