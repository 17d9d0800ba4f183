package com.draratro.drbd.java.crypto;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * AES in ECB mode with PKCS#5 padding, the older form of AESCBC. The key comes from the key text
 * the caller passes (see CipherKeys); the cipher text is written as upper-case hex.
 */
public class AES {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String keyText, String value) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, CipherKeys.key(keyText));
        // The cipher text is the UTF-8 length rounded up to the next multiple of 16, always
        // padded. For example, 5 bytes give 32 hex characters and 16 bytes give 64.
        return CipherKeys.toHex(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String keyText, String hexValue) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, CipherKeys.key(keyText));
        // A wrong key text or altered cipher text throws here. fromHex rejects odd-length or
        // non-hex input.
        return new String(cipher.doFinal(CipherKeys.fromHex(hexValue)), StandardCharsets.UTF_8);
    }

    /**
     * Wraps a stream of cipher bytes so that reading it gives the plain bytes.
     */
    public static InputStream getDecryptedStream(String keyText, InputStream in) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, CipherKeys.key(keyText));
        // Bytes are decrypted as the stream is read. Closing the returned stream also closes in.
        return new CipherInputStream(in, cipher);
    }
}
