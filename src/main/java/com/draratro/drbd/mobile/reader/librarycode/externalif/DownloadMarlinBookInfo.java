package com.draratro.drbd.mobile.reader.librarycode.externalif;

/**
 * Class for loading DownloadMarlinBookInfo information
 *
 */
public class DownloadMarlinBookInfo {

    public String storeID;
    public String pid;
    public String downloadUrl;
    public String actionTokenUrl;
    /**
     * False until setDownloaded is called.
     */
    public boolean downloaded;

    /**
     * @return the actionTokenUrl
     */
    public String getActionTokenUrl()
    {
        return this.actionTokenUrl;
    }

    /**
     * @return the downloadUrl
     */
    public String getDownloadUrl()
    {
        return this.downloadUrl;
    }

    /**
     * @return the pid
     */
    public String getPid()
    {
        return this.pid;
    }

    /**
     * @return the storeID
     */
    public String getStoreID()
    {
        return this.storeID;
    }

    /**
     * @return the downloaded
     */
    public boolean isDownloaded()
    {
        return this.downloaded;
    }

    /**
     * @param actionTokenUrl
     *            the actionTokenUrl to set
     */
    public void setActionTokenUrl(final String actionTokenUrl)
    {
        this.actionTokenUrl = actionTokenUrl;
    }

    /**
     * @param downloadUrl
     *            the downloadUrl to set
     */
    public void setDownloadUrl(final String downloadUrl)
    {
        this.downloadUrl = downloadUrl;
    }

    /**
     * @param downloaded
     *            the downloaded to set
     */
    public void setDownloaded(final boolean downloaded)
    {
        this.downloaded = downloaded;
    }

    /**
     * @param pid
     *            the pid to set
     */
    public void setPid(final String pid)
    {
        this.pid = pid;
    }

    /**
     * @param storeID
     *            the storeID to set
     */
    public void setStoreID(final String storeID)
    {
        this.storeID = storeID;
    }

}
