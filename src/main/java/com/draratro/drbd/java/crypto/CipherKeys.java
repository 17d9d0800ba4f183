package com.draratro.drbd.java.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns the key text a caller passes into AES key material, and cipher bytes into text and back.
 * The key is the first half of the SHA-256 digest of the key text (UTF-8); the second half serves
 * as the CBC initialisation vector.
 */
final class CipherKeys {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private CipherKeys() {
    }

    /**
     * A 32-byte digest. key() and iv() each hash the key text again.
     */
    static byte[] digest(String keyText) throws NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        return sha.digest(keyText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static SecretKeySpec key(String keyText) throws NoSuchAlgorithmException {
        // Bytes 0 to 15 give a 128-bit AES key.
        return new SecretKeySpec(Arrays.copyOfRange(digest(keyText), 0, 16), "AES");
    }

    static IvParameterSpec iv(String keyText) throws NoSuchAlgorithmException {
        // Bytes 16 to 31: CBC needs an IV of exactly one 16-byte AES block.
        return new IvParameterSpec(Arrays.copyOfRange(digest(keyText), 16, 32));
    }

    static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign extension. Byte 0xAB is -85, and -85 >> 4 is -6, which masked
            // with 0x0F gives 0xA, written as 'A'.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    static byte[] fromHex(String hex) {
        // An empty string decodes to an empty array.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit also accepts lower-case digits, so decoding ignores case even though
            // toHex writes upper case.
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
