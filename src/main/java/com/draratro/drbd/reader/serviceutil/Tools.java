/*
 * Fetches identifiers from the native reader service through ReaderServiceBridge. Only the device
 * id is cached, in a static field shared by all callers; clear_device_id resets it so the next
 * get_device_id queries the native layer again.
 */
package com.draratro.drbd.reader.serviceutil;

import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;

public class Tools
{
    public static String deviceId = null;
    public static final Object deviceIdLock = new Object();

    public static void clear_device_id()
    {
        deviceId = null;
    }

    public static String get_device_id()
    {
        String deviceIdLocal = deviceId;
        if (deviceIdLocal != null)
            return deviceIdLocal;
        synchronized (deviceIdLock)
        {
            // At most ten native queries. Only a well-formed "deviceid:" reply ends the loop
            // early, e.g. "deviceid:ABC123" stores "ABC123". A null reply stores "" and retries,
            // and any other reply leaves the field unchanged.
            for (int i = 0; i < 10; i++)
            {
                String response = ReaderServiceBridge.nativeGetDeviceID();
                if (response == null)
                {
                    deviceId = "";
                }
                else if (response.startsWith("deviceid:") && response.length() > 9)
                {
                    try
                    {
                        deviceId = response.substring(9);
                        break;
                    }
                    catch (IndexOutOfBoundsException ex)
                    {
                        deviceId = "";
                    }
                }
                else if (response.startsWith("nautilusErrorCode:0x0000ff00"))
                {
                    // error code from the native layer; try again
                }
            }
            // May return "" or null when no attempt succeeded. A stored "" is non-null, so later
            // calls return it from the unlocked check until clear_device_id runs.
            return deviceId;
        }
    }

    public static String get_guid()
    {
        return ReaderServiceBridge.nativeGetGUID();
    }

    public static String get_user_id()
    {
        return ReaderServiceBridge.nativeGetUserID();
    }

    public static String get_user_ids()
    {
        return ReaderServiceBridge.nativeGetUserIDs();
    }

    public static int is_registered(String userAccountId)
    {
        return ReaderServiceBridge.nativeIsRegistered(userAccountId);
    }
}
