package com.draratro.drbd.reader.webapi;

import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.reader.java.webapi.WebApiKeys;

/**
 * Constants used by the web API.
 */
public class WebApiConstants {

    /**
     * Inner class holding value data.
     */
    public class Value {
    }

    // inner class to hold key names.
    public static class Keys {

        /**
         * keyA and keyB come from WebApiKeys.Keys, so a change there changes these keys as well.
         */
        public static final String keyA = WebApiKeys.Keys.keyName;
        public static final String keyB = WebApiKeys.Keys.secretKeyName;
        /**
         * Keys C to F are built from character codes when the class loads. Every number and its
         * order is part of the key name, so one changed code changes the key sent or read.
         */
        public static final String keyC = StringUtil.fromCharCode(108, 101, 103, 97, 99, 121, 84, 111, 107, 101, 110);
        public static final String keyD = StringUtil.fromCharCode(68, 101, 118, 105, 99, 101, 73, 68);
        public static final String keyE = StringUtil.fromCharCode(68, 101, 118, 105, 99, 101, 77, 111, 100, 101, 108);
        public static final String keyF = StringUtil.fromCharCode(68, 101, 118, 105, 99, 101, 86, 101, 114, 115, 105, 111, 110);

        /**
         * The names callers use for the keys above (request arguments and saved values).
         */
        public static final String CONSUMER_KEY = keyA;
        public static final String CONSUMER_SECRET = keyB;
        public static final String LEGACY_TOKEN = keyC;
        public static final String DEVICE_ID = keyD;
        public static final String DEVICE_MODEL = keyE;
        public static final String DEVICE_VERSION = keyF;
        public static final String legacyToken = keyC;
        public static final String deviceId = keyD;
        public static final String deviceModel = keyE;
        public static final String deviceVersion = keyF;

        /**
         * Preference key names of the app's own saved values.
         */
        public static final String EMAIL = "email";
        public static final String PREF_SAVED_VERSION = "pref_saved_version";
        public static final String SECURED_DEVICE_INFO = "securedDeviceInfo";
        public static final String SECURED_PREF_KEY = "extraval";
        public static final String UPGRADE_CLEARED_KEY = "upgrade_cleared";

        /**
         * The key of the encrypted font assets is not part of this code and no encrypted font
         * ships with it, so there is none here: nothing is decrypted with it.
         */
        public static final String FONT_ASSET_KEY = "";
    }

    /**
     * Inner enum declaring error data.
     */
    public enum Errors {
        /**
         * The order of these constants fixes their ordinal() values. Append new ones rather than
         * inserting them if ordinals are stored or compared anywhere.
         */
        NothingToSeeMoveAlong,
        NotConnectedToTheInternet,
        AuthenticationFailed,
        GeneralSystemFailure,
        StoreDownForMaintenance,
        SignInUnsuccessful,
        DeauthorizationWarning,
        ClientHasBeenSuspended,
        TooManyActivations,
        OtherAdobeError,
        Canceled,
        AuthorizedByAnotherUser,
        LicFulfilledByAnotherUser,
        NetworkReadPosSyncFailed,
        NetworkMarkupSyncFailed,
    }

    /**
     * Inner enum declaring notice data.
     */
    public enum Notices {
        /**
         * AllGood is first and means no error, so it is the only constant here that reports
         * success.
         */
        AllGood,                        // No errors
        DisassociationSucceeded,
        NeedIdPw,
        NeedAdobeIdPw,
        BadIdOrPw,
        NeedReLogin,
        ReloginDeviceAlreadyAssociated,
        DeviceAssociatedToAnotherUser,
        DeviceNotAssociatedToAnyUser,
        Suspended,
        MarkedAsLost,
        TooManyActivations,
        SystemError,
        UnknownError,
        StoreDown,
        ExpectedCodes,
        NoInternet,
        NeedAuthToken,
        AccountLocked,
        BookExpired,
        InernalContentsServerError,
        IllegalMbbsRequestParameters,
        ClockError,
        AirplaneModeOn,
        DeauthorizedByOtherUser,
        SSLPeerUnverified,
        AuthFailed,
    }

}
