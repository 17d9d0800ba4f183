package com.draratro.drbd.reader.java.app;

import com.draratro.drbd.java.crypto.AESCBC;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.java.util.logging.IExceptionLogger;
import com.draratro.drbd.java.util.logging.LogFactory;

/**
 * Holds the consumer key and secret of the reader app. Both values are stored
 * encrypted and decrypted when the class is loaded.
 */

public class ReaderAppKeys {
	/**
	 * Entry names built from character codes by StringUtil.fromCharCode.
	 */
	public static class Keys {
		public static final String keyName = StringUtil.fromCharCode(82, 101,
				97, 100, 101, 114, 65, 112, 112, 67, 111, 110, 115, 117, 109,
				101, 114, 75, 101, 121);

		public static final String secretName = StringUtil.fromCharCode(82,
				101, 97, 100, 101, 114, 65, 112, 112, 67, 111, 110, 115, 117,
				109, 101, 114, 83, 101, 99, 114, 101, 116);
	}

	/**
	 * The names passed to AESCBC.decrypt as its first argument. This class is referenced from the
	 * static initialisers below, so its fields must stay constants that can be evaluated at that
	 * point.
	 */
	public static class PrivateKeys {
		/**
		 * The name of the key, built from character codes.
		 */
		public static final String keyName = StringUtil.fromCharCode(67, 111,
				110, 115, 117, 109, 101, 114, 75, 101, 121);

		/**
		 * The name of the secret, built from character codes.
		 */
		public static final String secretName = StringUtil.fromCharCode(67,
				111, 110, 115, 117, 109, 101, 114, 83, 101, 99, 114, 101, 116);

		private PrivateKeys() {
		}
	}

	/**
	 * The key value, decrypted from its encrypted form.
	 */
	public static final String keyValue = decrypt(
			PrivateKeys.keyName,
			"069C7B7CA727A0FBAC42E0F68BFE13D685149D77083B01DFD8A2617B7CF8F12"
					+ "25F516EF744C5B11F6FA0B49531FA70AB");

	/**
	 * The secret value, decrypted from its encrypted form.
	 */
	public static final String secretValue = decrypt(
			PrivateKeys.secretName,
			"1D40A65E7CC74B46151096C5ED986863E1FBA8674D3B6B71B416BD97832644"
					+ "4B5B73C83FFF834882F3BD29A38BE19CAD38F0CF2C01C54D231DFAB1FDA0136E66886CF19581A4F6A22E75ACD"
					+ "930E3BAAC");

	/**
	 * Joined to a request argument's name, it is the key that argument's value is encrypted with;
	 * the reader service decrypts those values with the argument's name and secretValue.
	 */
	public static final String KEY_ARG_ENCRYPTION_PARTIAL_KEY = secretValue;

	/**
	 * Joined to an id, the key of the app's own encrypted settings (as the secured preferences
	 * join a name and secretValue).
	 */
	public static final String appKey = secretValue;

	/**
	 * Never throws. Any failure is logged when an exception logger is available, and an empty
	 * string is returned. Callers therefore see "" rather than an error if decryption fails during
	 * class loading.
	 */
	private static String decrypt(String filename, String encrypted) {
		String result = "";
		try {
			result = AESCBC.decrypt(filename, encrypted);
		} catch (Exception e) {
			IExceptionLogger exceptionLogger = LogFactory.instance()
					.createExceptionLogger();
			if (exceptionLogger != null) {
				exceptionLogger.error("ReaderAppKeys", "decrypt: "
						+ "Caught exception", e);
			}
		}

		return result;
	}
}
