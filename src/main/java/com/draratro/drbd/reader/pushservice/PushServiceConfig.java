package com.draratro.drbd.reader.pushservice;

import push.platform.PushPlatform;
import push.registration.PushCredentials;

import com.draratro.drbd.java.crypto.AESCBC;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;

/**
 * Config class for Push Service Library.
 */
public class PushServiceConfig {
    /**
     * Get Push Credential.
     * @return Credentials decrypted from string.
     */
    public static PushCredentials getCredentials() {
        // An empty credential string is passed through when decryption fails.
        return new PushCredentials(getDecryptedCredentials());
    }

    /**
     * Get host name of PUSH service.
     * @param isStage Whether your push host is on dev server or not.
     * @return Host name of PUSH service.
     */
    public static String getHost(boolean isStage) {
        if (isStage) {
            return "staging-notify.example";
        } else {
            return "notify.example";
        }
    }

    /**
     * Get name of Push Platform.
     * @param isQA Whether your push platform is QA or not.
     * @return Push Platform for config
     */
    public static PushPlatform getPlatform(boolean isQA) {
        // QA builds use the sandbox platform; all others use production.
        if (isQA) {
            return PushPlatform.GCM_SANDBOX;
        } else {
            return PushPlatform.GCM;
        }
    }

    /**
     * Decrypts the push service credential.
     * @return Credential String, or an empty string on failure.
     */
    public static String getDecryptedCredentials() {
        String credentials = "";
        String ivId = "pushService";
        String encInfo = "B725569C104585F2C373D126734BF37CFEB1FC05E61A740D857E0D69609BCA0DF139D77F7B5CE13705915C85C3E16E5955CF2D4049ED8FAC0FE7CCE14E730F4447EE9004F9C79D6A6B73AB30DB87987BBC0BC5402C90ECEE9090EF6A216458FD3F63725FD83C4F6615C08662B369E602B0898BEDB25C8849BECD669C9896D231DD8CB28437FAF16548B35F5BC4F29B05E158631227592936902BF964AB40A0F7";

        try {
            // The IV input is the fixed id joined with the app key, so changing either breaks
            // decryption of encInfo.
            final String ivValue = ivId + ReaderAppKeys.keyValue;
            credentials = AESCBC.decrypt(ivValue, encInfo);
        } catch (Exception e) {
            // Any decryption error yields an empty string instead of throwing, so initialization
            // continues without valid credentials.
            credentials = "";
        }

        return credentials;
    }
}
