package com.draratro.drbd.java.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * AES in CBC mode with PKCS#5 padding. Key and initialisation vector both come from the key text
 * the caller passes (see CipherKeys); the cipher text is written as upper-case hex.
 */
public class AESCBC {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String keyText, String value) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV comes from the same key text, so the same key text and value always give the same
        // hex.
        cipher.init(Cipher.ENCRYPT_MODE, CipherKeys.key(keyText), CipherKeys.iv(keyText));
        return CipherKeys.toHex(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String keyText, String hexValue) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, CipherKeys.key(keyText), CipherKeys.iv(keyText));
        // Decryption needs the exact key text used to encrypt, for both the key and the IV.
        return new String(cipher.doFinal(CipherKeys.fromHex(hexValue)), StandardCharsets.UTF_8);
    }
}
