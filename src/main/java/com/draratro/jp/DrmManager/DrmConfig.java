package com.draratro.jp.DrmManager;

/**
 * <p>
 * A configuration class to store all configuration information for the DRM Manager.
 * </p>
 */
public class DrmConfig {

    /**
     * Every field starts at zero or null; callers fill in the ones they need before the config is
     * used.
     */
    public int mDeviceType;         ///< A device type to use to communicate with DRM server
    public String mStrHome;         ///< A home directory of this library
    public String mDocFolder;       ///< A document directory of this library
    public String mWorkFolder;      ///< A work directory of this library which will be used to store content data.
    public String mSslCertPath;     ///< A file path to the SSL certificate
    public String mUserAgent;       ///< A UserAgent String to send to a DRM server
    public String mProxyHost;       ///< A proxy host name
    public String mProxyPort;       ///< A proxy port number
    public String mLibraryPath;     ///< A library paths
    public String mApkPath;         ///< A apk file paths

    public DrmConfig() {
        mDeviceType = 0;
        mStrHome = null;
        mDocFolder = null;
        mWorkFolder = null;
        mSslCertPath = null;
        mUserAgent = null;
        mProxyHost = null;
        mProxyPort = null;
        mLibraryPath = null;
        mApkPath = null;
    }
}
