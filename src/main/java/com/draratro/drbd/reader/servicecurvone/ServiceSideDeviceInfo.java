/*
 * Keeps the device model, version, id and a legacy token in one lazily created, process-wide
 * object, and builds an HTTP User-Agent string from the model and version. Callers fill the values
 * through the setters and read them back later. Airplane-mode and connectivity checks are passed
 * straight to Network with the caller's Context.
 */
package com.draratro.drbd.reader.servicecurvone;

import android.content.Context;

import com.draratro.drbd.android.net.Network;

public class ServiceSideDeviceInfo {
    public static ServiceSideDeviceInfo instance;
    public String legacyToken;
    public String deviceModel;
    public String deviceVersion;
    public String deviceId;

    private ServiceSideDeviceInfo() {
    }

    /**
     * Creation happens under the class lock, so concurrent first calls still end up sharing one
     * instance.
     */
    public static ServiceSideDeviceInfo getInstance() {
        synchronized (ServiceSideDeviceInfo.class) {
            if (instance == null) {
                instance = new ServiceSideDeviceInfo();
            }
        }
        return instance;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public String getDeviceVersion() {
        return this.deviceVersion;
    }

    public String getHTTPUserAgent() {
        String str = "PRSHTTP/1.0";
        // Example: model "X" and version "1.2" give "PRSHTTP/1.0 (X; U; Linux; en-us) X/1.2". A
        // field that was never set shows up as the text "null".
        return str + " (" + deviceModel + "; U; Linux; en-us) " + deviceModel + "/" + deviceVersion;
    }

    public String getLegacyToken() {
        return this.legacyToken;
    }

    public boolean isAirplaneModeOn(Context context) {
        return Network.isAirplaneModeOn(context);
    }

    public boolean isConnectedToNetwork(Context context) {
        return Network.isNetworkConnected(context);
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setLegacyToken(String legacyTokenIn) {
        this.legacyToken = legacyTokenIn;
    }

    public String getDeviceid() {
        return this.deviceId;
    }

    public void setDeviceid(String deviceIdIn) {
        this.deviceId = deviceIdIn;
    }
}
