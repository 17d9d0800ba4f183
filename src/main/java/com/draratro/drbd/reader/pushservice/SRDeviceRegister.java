/*
 * Configures the push SDK's BaseDeviceRegister with a sender ID, a push endpoint, a fixed string
 * argument and a true flag.
 */
package com.draratro.drbd.reader.pushservice;

import android.content.Context;

import com.pushsdk.client.core.register.BaseDeviceRegister;

public class SRDeviceRegister extends BaseDeviceRegister {

    public SRDeviceRegister(final Context context) {
        super("YOUR_DEV_SENDER_ID", "http://push-dev.example/", "1f8b080000000000000005c1c11100210803c06eee97191508fa94a8fd9774bbcc4ba706c2b2e0672f94cc6125aad74a8bf1b52e8ee7024f0b78bf853da7a3b9b8ac92efec1f893b9de349000000", true);
    }
    
    /**
     * The one-argument constructor always uses the development pair; this one chooses the
     * development or production sender ID and endpoint by devKey.
     */
    public SRDeviceRegister(final Context context, boolean devKey) {
        super(devKey ? "YOUR_DEV_SENDER_ID" : "YOUR_PROD_SENDER_ID", devKey ? "http://push-dev.example/" : "https://push.example", "1f8b080000000000000005c1c11100210803c06eee97191508fa94a8fd9774bbcc4ba706c2b2e0672f94cc6125aad74a8bf1b52e8ee7024f0b78bf853da7a3b9b8ac92efec1f893b9de349000000", true);
    }
    
}
