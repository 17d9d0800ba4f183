package com.draratro.drbd.reader.java.security;

import com.draratro.drbd.reader.java.hardware.DeviceType;
import com.draratro.drbd.reader.java.webapi.WebApiKeys;

/**
 * The Class DeviceSecurity.
 * Retrieve active client key, secret based on device type.
 */
public class DeviceSecurity {

    /**
     * get the current active key, secret based on device type.
     *
     * @param actualDeviceType the actual device type
     */
    public static void initializeEncryptionKeys(DeviceType actualDeviceType) {

        switch (actualDeviceType) {
            case PHONE:
                // use the phone key
                WebApiKeys.activeSecret = WebApiKeys.phoneSecret;
                WebApiKeys.activeKey = WebApiKeys.phoneKey;
                break;

            case TABLET:
                // use the tablet key
                WebApiKeys.activeSecret = WebApiKeys.tabletSecret;
                WebApiKeys.activeKey = WebApiKeys.tabletKey;
                break;

        }

    }

}
