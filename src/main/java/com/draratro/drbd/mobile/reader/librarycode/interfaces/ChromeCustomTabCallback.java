/*
 * Callback with three outcomes: dismissal and sign completion each pass one response object, while
 * sign failure passes a notice, an error, its text, a connection-error flag, a status code and
 * header pairs.
 */
package com.draratro.drbd.mobile.reader.librarycode.interfaces;

import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.util.HashMap;

public interface ChromeCustomTabCallback {
    void onDialogDismiss(Object responseObject);
    void onSignComplete(Object responseObject);
    void onSignFailed(WebApiConstants.Notices notice, WebApiConstants.Errors error, String errorText, boolean connectionError, int statusCode, HashMap<String, String> trackHeaders);
}
