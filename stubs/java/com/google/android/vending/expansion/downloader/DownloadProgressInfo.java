/*
 * Stand-in for the APK expansion downloader library (not served): download progress in bytes.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
