/*
 * Answers SonyAuth's parameter queries by reading a SavedValues instance given at construction.
 * The access token and secret come from getSecured. The consumer key and secret and the user agent
 * come from plain get with no default. Device id, model and version use "" as their default, so
 * they yield "" rather than null when unset.
 */
package com.draratro.drbd.reader.webapi;

import com.draratro.drbd.reader.java.webapi.SonyAuth;

public class SonyAuthParametersBase implements SonyAuth.SonyAuthParameters
{
    public final SavedValues savedValues;

    /**
     * Private, so outside code has to supply a SavedValues through the public constructor. This
     * one assigns null only to satisfy the final field.
     */
    @SuppressWarnings("unused")
    private SonyAuthParametersBase()  // don't allow no argument constructor
    {
        savedValues = null;
    }

    public SonyAuthParametersBase(SavedValues savedValues)
    {
        this.savedValues = savedValues;
    }

    /*
     *  (non-Javadoc)
     * @see com.draratro.drbd.reader.java.webapi.SonyAuth.SonyAuthParameters#getAccessSecret()
     */
    @Override
    public String getAccessSecret()
    {
        // getSecured ignores the "" default, so whatever the subclass returns for a missing key
        // comes back unchanged, including null.
        return savedValues.getSecured("accessSecret", "");
    }

    /*
     *  (non-Javadoc)
     * @see com.draratro.drbd.reader.java.webapi.SonyAuth.SonyAuthParameters#getAccessToken()
     */
    @Override
    public String getAccessToken()
    {
        return savedValues.getSecured("accessToken", "");
    }

    /*
     *  (non-Javadoc)
     * @see com.draratro.drbd.reader.java.webapi.SonyAuth.SonyAuthParameters#getConsumerKey()
     */
    @Override
    public String getConsumerKey()
    {
        return savedValues.get(WebApiConstants.Keys.CONSUMER_KEY);
    }

    /*
     *  (non-Javadoc)
     * @see com.draratro.drbd.reader.java.webapi.SonyAuth.SonyAuthParameters#getConsumerSecret()
     */
    @Override
    public String getConsumerSecret()
    {
        return savedValues.get(WebApiConstants.Keys.CONSUMER_SECRET);
    }

    /*
     *  (non-Javadoc)
     * @see com.draratro.drbd.reader.java.webapi.SonyAuth.SonyAuthParameters#getDeviceID()
     */
    @Override
    public String getDeviceID()
    {
        return savedValues.get(WebApiConstants.Keys.DEVICE_ID, "");
    }

    /*
     *  (non-Javadoc)
     * @see com.draratro.drbd.reader.java.webapi.SonyAuth.SonyAuthParameters#getDeviceModel()
     */
    @Override
    public String getDeviceModel()
    {
        return savedValues.get(WebApiConstants.Keys.DEVICE_MODEL, "");
    }

    /*
     *  (non-Javadoc)
     * @see com.draratro.drbd.reader.java.webapi.SonyAuth.SonyAuthParameters#getDeviceVersion()
     */
    @Override
    public String getDeviceVersion()
    {
        return savedValues.get(WebApiConstants.Keys.DEVICE_VERSION, "");
    }

    /*
     *  (non-Javadoc)
     * @see com.draratro.drbd.reader.java.webapi.SonyAuth.SonyAuthParameters#getUserAgent()
     */
    @Override
    public String getUserAgent()
    {
        return savedValues.get("HTTPUserAgent");
    }

    /*
     *  (non-Javadoc)
     * @see com.draratro.drbd.reader.java.webapi.SonyAuth.SonyAuthParameters#isAppRunning()
     */
    @Override
    public boolean isAppRunning()
    {
        // Any stored value other than the exact text "false" counts as running, e.g. "true" or
        // "FALSE". A missing or empty key defaults to "false", which reads as not running.
        return !savedValues.get("isAppRuning", "false").equals("false");
    }

}
