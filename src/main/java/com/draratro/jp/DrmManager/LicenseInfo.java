/*
 * Plain data holder for one license as returned by nativeGetLicenseInfo: content and service IDs,
 * start and end date string arrays and a validity flag, which stay null or false when built with
 * the no-argument constructor.
 */
package com.draratro.jp.DrmManager;

public class LicenseInfo {
    public String mContentID = null;
    public String[] mEndDate = null;
    public String mServiceID = null;
    public String[] mStartDate = null;
    public boolean mValid = false;

    public LicenseInfo() {
    }

    public LicenseInfo(String contentID, String serviceID, String[] startDate, String[] endDate, boolean valid) {
        this.mContentID = contentID;
        this.mServiceID = serviceID;
        this.mStartDate = startDate;
        this.mEndDate = endDate;
        this.mValid = valid;
    }
}
