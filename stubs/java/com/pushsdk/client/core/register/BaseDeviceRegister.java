/*
 * Stand-in for the push vendor SDK's device registration base (the SDK is not served). It keeps
 * what a subclass hands in: sender ID, registration endpoint, the vendor's configuration string
 * (kept as given, never decoded) and the development flag. Registration itself is done by the
 * app's own push code.
 */
package com.pushsdk.client.core.register;

public class BaseDeviceRegister {
    protected final String senderId;
    protected final String endpoint;
    protected final String configuration;
    protected final boolean development;

    public BaseDeviceRegister(String senderId, String endpoint, String configuration, boolean development) {
        this.senderId = senderId;
        this.endpoint = endpoint;
        this.configuration = configuration;
        this.development = development;
    }
}
