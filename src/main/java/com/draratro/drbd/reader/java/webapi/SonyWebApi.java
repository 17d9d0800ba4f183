package com.draratro.drbd.reader.java.webapi;

import com.draratro.drbd.java.net.http.HTTPResponse;

import java.util.Map;

/**
 * The SonyWebApi interface declare method to get web api.<br>
 * No implementation here, hence this interface is invalid as standalone.
 *
 */
public interface SonyWebApi {

    /**
     * Call a Web API.
     *
     * @param moduleType (required) module type for web api
     * @param macaddress nullable String
     * @param path       nullable String
     * @param querys     nullable Map <String,String>
     * @param body       body file path
     * @return HTTPResponse
     */
    HTTPResponse callWebApi(SyncModuleType moduleType, String macaddress, String path, Map<String, String> querys, String body);

    /**
     * Module selector for callWebApi; each constant carries a fixed integer code.
     */
    enum SyncModuleType {
        /**
         * Codes run 0 to 8 in declaration order, so they match ordinal() today; value() keeps the
         * code stable if constants are reordered.
         */
        BOOKMARK(0),
        READINGLOC(1),
        NOTES(2),
        ENTITLEMENTS(3),
        RECOMMENDATIONS(4),
        SYSTEMCONFIG(5),
        URICONVERSION(6),
        DOWNLOAD(7),
        SONYREWARDS(8);

        private final int type;

        SyncModuleType(int t) {
            type = t;
        }

        /**
         * Returns the fixed integer code given at declaration, not the ordinal.
         */
        public int value() {
            return type;
        }
    }
}
