package com.draratro.drbd.reader.java.webapi;

import com.draratro.drbd.java.crypto.AESCBC;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.java.util.logging.IExceptionLogger;
import com.draratro.drbd.java.util.logging.LogFactory;

/**
 * Contains the app keys and secrets used by the clients when
 * communicating with the web service.
 */
public class WebApiKeys {

    /**
     * Static values are decrypted at class load; on failure decrypt() gives an empty string, so a
     * key or secret may be empty without any exception reaching the caller.
     */
    public static final String tabletSecret = decrypt(Keys.secretKeyName,
            "1D40A65E7CC74B46151096C5ED986863E1FBA8674D3B6B71B416BD978326444B5" +
                    "B73C83FFF834882F3BD29A38BE19CAD38F0CF2C01C54D231DFAB1FDA0136E668" +
                    "86CF19581A4F6A22E75ACD930E3BAAC");
    public static final String tabletKey = decrypt(Keys.keyName,
            "069C7B7CA727A0FBAC42E0F68BFE13D685149D77083B01DFD8A2617B7CF8F1225F" +
                    "516EF744C5B11F6FA0B49531FA70AB");

    //  alternate secret key
    public static final String alternateSecret = decrypt(Keys.secretKeyName,
            "2130F47099C34A5138EBC940ADA8C7260779F035F4254D02620B8B45CDC431424B" +
                    "8A5312B3324398D7190758A4839738407F0770205F2FBF00DF9CB7D49215BAD" +
                    "227E32211975FCABC933F90DE9E3F25");

    // the alternate key is decrypted but its value is not kept
    static {
        // The result is discarded; only a decryption failure is logged.
        decrypt(Keys.keyName,
                "D4456FFCDDFAB2A7555A2E1A44479D1D15019FF09FF191A6A169E09B9873D9843" +
                        "495BD795655C29E89AE03B426FAA98F");
    }

    // phone uses the tablet keys
    public static final String phoneSecret = tabletSecret;
    public static final String phoneKey = tabletKey;

    /**
     * key name used to decrypt the secret and key values.
     */
    public static class Keys {

        /**
         * Character codes build the key name at run time; they must match the name used when the
         * values were encrypted.
         */
        public static final String secretKeyName =
                StringUtil.fromCharCode(67, 111, 110, 115, 117, 109, 101, 114, 83, 101, 99, 114, 101, 116);
        public static final String keyName =
                StringUtil.fromCharCode(67, 111, 110, 115, 117, 109, 101, 114, 75, 101, 121);

    }

    /**
     * The active secret used by sonyauth client when communicating with service:
     * This variable is set by DeviceSecurity.initializeEncryptionKeys().
     */
    public static String activeSecret = phoneSecret;

    /**
     * The active key used by the sony auth client when communicating with service:
     * This variable is set by DeviceSecurity.initializeEncryptionKeys().
     */
    public static String activeKey = phoneKey;

    /**
     * Decrypts the value with AESCBC.decrypt.
     *
     * @param encryptionKeyData The key data used by AESCBC.decrypt to decrypt the encrypted value.
     * @param keyValue          The encrypted text to decrypt.
     * @return The decrypted key data. If an exception occurs, an empty string is returned.
     */
    private static String decrypt(String encryptionKeyData, String keyValue) {
        String decryptedKeyData;
        try {
            decryptedKeyData = AESCBC.decrypt(encryptionKeyData, keyValue);
        } catch (Exception e) {
            decryptedKeyData = "";
            IExceptionLogger logger = LogFactory.instance().createExceptionLogger();
            if (logger != null) {
                logger.error("WebApiKeys", "decrypt: Caught exception", e);
            }
        }
        return decryptedKeyData;
    }

}
