package com.draratro.drbd.reader.android.base64;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base64 helpers.
 */
public class Base64Ctrl {

    /**
     * HMAC-SHA1 of the data under the key, in URL-safe Base64 without padding, so the result can be
     * used as a file name.
     */
    public static String hmacSha1String(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // Key and data are both taken as UTF-8 bytes. An empty key makes SecretKeySpec throw
            // IllegalArgumentException, which is not caught here.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] hash = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // The 20-byte digest comes out as 27 characters, using '-' and '_' in place of '+' and
            // '/'.
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
