package com.draratro.drbd.java.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hashes for request signatures.
 */
public class HMAC {

    /**
     * HMAC-SHA1 of the data (UTF-8) under the key (UTF-8), Base64 encoded.
     */
    public static String sha1Hash(String key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // Standard Base64 with padding. The 20-byte SHA-1 MAC always encodes to 28 characters.
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
