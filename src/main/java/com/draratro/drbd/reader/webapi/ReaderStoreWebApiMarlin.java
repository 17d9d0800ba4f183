/*
 * Drives device sign-in and DRM registration against the store web API, and the reverse teardown.
 * finishAuthentication and refreshAuthorization first read the stored connectedToNetwork flag,
 * then obtain the user id and an mbbsUrl from the store, fetch the document at that URL, pull a
 * store ID and action-token URL out of its SOAP reply, and hand them to a bound reader service as
 * request 1 to activate. clearAuthorization runs the reverse through clientDisassociation, the
 * returned mbbsUri and service request 2. State is shared through the inherited get/put/getSecured
 * storage and the setState/updateState notice, which failure paths usually set before returning
 * false. The isRegistered key, written "true" after activation and "false" after deactivation,
 * lets processAuthorizeDevice skip the whole mbbs sequence.
 */
package com.draratro.drbd.reader.webapi;

import android.text.TextUtils;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.java.net.http.HTTPRequest;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.drm.DRMType;
import com.draratro.drbd.reader.java.webapi.SonyAuth;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import logging.BooleanLogger;
import app.resources.DebugLogger;
import app.resources.ErrorLogUtil;

public class ReaderStoreWebApiMarlin extends ReaderStoreWebApiBase {

	private static final String TAG = "ReaderStoreWebApiMarlin";
	/**
	 * Null until a response handler runs; both authentication handlers overwrite it from user/id,
	 * and it is written to uInfo2 only after a full successful run. This class never clears it, so
	 * it persists across later calls on the same instance.
	 */
	public String m_user_id = null;
	/*===========================================================================*
	 * genaral methods
	 *===========================================================================*/

	/*--- start authentication ---*/
	// - STEP1 -
	// - authenticate user
	// - get Marlin information : mbbsUrl
	// - STEP2
	// - send mbbs file request, request for inital Marlin register
	// - collect data : serviceID,actionTokenUrl,keydistUrl
	// - activate Marlin
	// - STEP3
	// - save new user id
	// ----------------------------------------
	@Override
	public final boolean finishAuthentication() {
		// Returns true only when the network flag is set, user authentication succeeds, and device
		// registration either succeeds or is skipped because the device is already registered. On
		// failure, the notice left by the failing step stands.
		LogAdapter.verbose(TAG, "authorizeDevice()");

		boolean success = true;

		// The flag is read from storage with false as the default, so when the key is absent the
		// method fails without sending any request.
		if (!getBoolean("connectedToNetwork", Boolean.FALSE)) {
			LogAdapter.verbose(TAG, "error end");
			updateState(
					WebApiConstants.Notices.NoInternet,
					-1,
					-1,
					WebApiConstants.Errors.NotConnectedToTheInternet,
					"Not connected to network.");
			success = false;
		} else {

			// - STEP1 -
			if (!processAuthenticateUserRequest()) {
				LogAdapter.error(TAG, "processAuthenticateUserRequest() failed !!");
				success = false;
			}

			// - STEP2 -
			else if (!processAuthorizeDevice()) {
				LogAdapter.error(TAG, "processAuthorizeDevice() failed !!");
				success = false;
			}

			// - STEP3 -
			// - save new user id
			if (success && m_user_id != null) {
				LogAdapter.verbose(TAG, "new userID=\"" + m_user_id + "\" : saved");
				put("uInfo2", m_user_id);
			}
		}

		return success;
	}
	/**
	 * Sends the authenticate request and sorts the outcome. Null means the send step already
	 * failed: empty credentials, a null signed request, or a transport exception. Any 4xx or 5xx
	 * status goes to the error mapper. Every other status, including 3xx, is treated as a body to
	 * parse.
	 */
	private boolean processAuthenticateUserRequest() {
		LogAdapter.verbose(TAG, "processAuthenticateUserRequest()");
		boolean success = true;

		// - STEP1 -
		// - request to web api
		// ---------------------------------
		HTTPResponse http_response = sendAuthenticateUserRequest();
		if (http_response == null) {
			LogAdapter.error(TAG, "sendAuthenticateUserRequest() failed!");
			success = false;
		} else {
			// debug data
			debugDumpHttpResponse(http_response);

			String http_response_str = http_response.getContentStr();
			int httpStatusCode = http_response.getStatusCode();

			// For example, status 401 is handled as an error, while 302 falls through to the XML
			// handler and usually fails there on parsing.
			if (400 <= httpStatusCode && httpStatusCode <= 599)
			{
				handleErrorOf_sendAuthenticateUserRequest(http_response_str,httpStatusCode);
				success = false;
			}
			else if (!handleAuthenticateUserResponse(http_response_str)) {
				LogAdapter.error(TAG, "handleAuthenticateUserResponse() failed!");
				success = false;

			}
		}

		return success;
	}
	/**
	 * Resets the notice to AllGood first, so a notice left by an earlier step does not survive a
	 * successful registration. When isRegistered is "true", it returns true without any request.
	 * Otherwise it fetches the mbbs document at the stored mbbsUrl, requires status 200, extracts
	 * the activation data and asks the service to activate.
	 */
	private boolean processAuthorizeDevice(){
		LogAdapter.verbose(TAG, "processAuthorizeDevice()");
		setState(WebApiConstants.Notices.AllGood, 0, 0);

		boolean success = true;

		// - STEP2 -
		// - check registered
		// - request to web api
		// ==============================================================================================
		if (isRegistered()) {
			LogAdapter.debug(TAG, "device already registered. skip sequence.");
		} else {
			// - request to web api
			// ---------------------------------
			HTTPResponse http_response = sendMbbsFileRequest(get("mbbsUrl"));
			if (http_response == null) {
				LogAdapter.error(TAG, "sendMbbsFileRequest() failed");
				return false;
			}
			// debug data
			debugDumpHttpResponse(http_response);

			// ---------------------------------
			String http_response_str = http_response.getContentStr();
			int httpStatusCode = http_response.getStatusCode();

			// Unlike the authentication step, any status other than exactly 200 counts as failure
			// here, including 3xx and other 2xx codes.
			if (httpStatusCode != 200) {
				handleErrorOf_sendMbbsFileRequest(http_response_str, httpStatusCode);
				return false;
			}

			// ==============================================
			// - get Marlin information
			// ----------------------------------------------
			HashMap<String, String> map = new HashMap<String, String>();
			if (!extractInfosFromMbbsFile(http_response_str, map)) {
				LogAdapter.error(TAG, "extractInfosFromMbbsFile() failed");
				return false;
			}

			if (!activateMarlin(map)) {
				LogAdapter.error(TAG, "activateMarlin() failed");
				success = false;
			} else {
				LogAdapter.verbose(TAG, "callClientActivationApi() success !!");
				success = true;
			}
		}
		return success;
	}
	/*--- stop authentication ---*/
	// - deauthorize device
	// - refresh authentication operation
	// ----------------------------------------
	@Override
	public final boolean clearAuthorization() {
		// Stored credentials are cleared only when disassociation succeeded, so after a failed
		// attempt the tokens and registration keys remain for a retry.
		LogAdapter.verbose(TAG, "deauthorizeDevice()");
		boolean success = disassociate();
		BooleanLogger.logBoolean("results : ", TAG, success);
		if (success == true) {
			resetStoredCredentials2();
		}
		return success;
	}
	@Override
	public final boolean refreshAuthorization() {
		// Follows the same sequence as finishAuthentication, except that identity comes from a
		// signed GET to clientAssociation instead of a credential body, and the local nphome
		// directory is deleted first.
		LogAdapter.verbose(TAG, "reauthorizeDevice()");
		boolean success = true;

		if (!getBoolean("connectedToNetwork", Boolean.FALSE)) {
			LogAdapter.verbose(TAG, "error end");
			updateState(
					WebApiConstants.Notices.NoInternet,
					-1,
					-1,
					WebApiConstants.Errors.NotConnectedToTheInternet,
					"Not connected to network.");
			success = false;
		} else {

			// - STEP1 -
			// - Delete NpHome file to allow Marlin registration
			deleteNpHomeDirectory();

			if (!processReAuthenticateUserRequest()) {
				LogAdapter.error(TAG, "processReAuthenticateUserRequest() failed !!");
				success = false;
			}

			// - STEP2 -
			else if (!processAuthorizeDevice()) {
				LogAdapter.error(TAG, "processAuthorizeDevice() failed !!");
				success = false;
			}

			// - save new user id
			if (success && m_user_id != null) {
				LogAdapter.verbose(TAG, "new userID=\"" + m_user_id + "\" : saved");
				put("uInfo2", m_user_id);
			}
		}

		return success;
	}
	/*--- start/stop association ---*/
	// - try authorize device again
	// ----------------------------------------
	@Override
	public final boolean startAssociation(boolean skipStoreAuthentication) {
		// skipStoreAuthentication is only logged. The method always just reruns
		// processAuthorizeDevice, so it needs either a stored mbbsUrl or isRegistered set to
		// "true".
		BooleanLogger.logBoolean("callClientActivationApi() isFlagReq : ", TAG, skipStoreAuthentication);
		boolean success = true;

		if (!processAuthorizeDevice()) {
			LogAdapter.error(TAG, "processAuthorizeDevice() failed !!");
			success = false;
		}

		return success;
	}

	/**
	 * Deletes the stored login, token, GUID, registration and auth-type keys. Afterwards
	 * isRegistered reads as not registered, and the next authentication needs an auth token or
	 * credentials again. uInfo2 and mbbsUrl are not among the deleted keys, so the saved user id
	 * survives a reset.
	 */
	public final void resetStoredCredentials2() {
		LogAdapter.verbose(TAG, "resetStoredCredentials()");
		LogAdapter.verbose("ReaderStoreWebApiBase", "resetStoredCredentials()");
		delete("eBSUserName");
		delete("eBSPassword");
		delete("adobeUserName");
		delete("adobePassword");
		delete("accessToken");
		delete("accessSecret");
		delete("adobeGUID");
		delete(WebApiConstants.Keys.legacyToken);
		delete("isRegistered");
		delete("authType");
	}

	/*===========================================================================*
	 * authenticate user methods
	 *===========================================================================*/
	private String getBodyOf_AuthenticateUserRequest() {

		// Builds the XML body by string concatenation. A stored non-empty eBSAuthToken takes
		// priority, and credentials are then not read at all. Each value passes through
		// TextUtils.htmlEncode, so characters such as < or & in a password cannot break the XML.
		// If the user name or password is missing it returns "", which the caller treats as the
		// need-credentials signal.
		String body = "<?xml version='1.0' encoding='UTF-8'?>";
		String authToken = getSecured("eBSAuthToken");
		if (authToken != null && authToken.length() > 0) {
			body += "<authenticationRequest xmlns=\"http://api.readerstore.draratro.com/api/ns/v1/userInfo\"><authToken>";
			body += TextUtils.htmlEncode(authToken);
			body += "</authToken>";
		} else {
			// - user name
			// ----------------------------------
			String user = getSecured("eBSUserName");
			// - password
			// ----------------------------------
			String password = getSecured("eBSPassword");
			// Both checks return "" instead of the partially built body. For example, a stored
			// user with no password still yields "", not a body holding only the user element.
			if (user == null || user.length() <= 0) {
				LogAdapter.error(TAG,"userName empty !!");
				return "";
			}
			body += "<authenticationRequest xmlns=\"http://api.readerstore.draratro.com/api/ns/v1/userInfo\"><user>";
			body += TextUtils.htmlEncode(user);
			body += "</user>";
			if (password == null || password.length() <= 0) {
				LogAdapter.error(TAG,"password empty !!");
				return "";
			}
			body += "<password>";
			body += TextUtils.htmlEncode(password);
			body += "</password>";
		}
		body += "</authenticationRequest>";

		return body;
	}
	private String getUrlOf_AuthenticateUserRequest() {
		// The webAPI value is concatenated directly before the endpoint name, so it must supply
		// the host and any path, including the trailing separator.
		return "https://" + get("webAPI") + "authenticateUser?legacyToken=true&isTokenPerm=true";
	}
	private String getUrlOf_ReAuthenticateUserRequest() {
		return "https://" + get("webAPI") + "clientAssociation";
	}
	/**
	 * Requests the mbbs URL when isRegistered is missing, empty or "false". A stored "true" sends
	 * mbbsUrl=false.
	 */
	private Map<String, String> getQueryParamOf_AuthenticateUserRequest() {
		HashMap<String, String> query_param_map = new HashMap<String, String>();

		// - mbbs flag
		boolean isMbbsUrlRequired = isMbbsUrlRequired();
		query_param_map.put("mbbsUrl", (isMbbsUrlRequired) ? "true" : "false");

		return query_param_map;
	}
	/**
	 * Returns null in three cases. An empty body sets NeedIdPw. A null from request signing sets
	 * no notice here. A transport exception sets the notice and code carried by the exception. The
	 * request is a signed POST with device info sent as HTTP headers.
	 */
	private HTTPResponse sendAuthenticateUserRequest() {
		LogAdapter.verbose(TAG, "sendAuthenticateUserRequest()");

		String body = getBodyOf_AuthenticateUserRequest();
		// An empty body is the builder's signal that neither a token nor a full user/password pair
		// is stored.
		if (body.isEmpty()) {
			WebApiConstants.Notices notices = WebApiConstants.Notices.NeedIdPw;
			LogAdapter.verbose(TAG, "newState:" + notices);
			setState(notices, 0, 0);
			return null;
		}

		// - make HTTP Request
		HTTPRequest httpRequest = createSignedHttpRequest(
				"POST",
				getUrlOf_AuthenticateUserRequest(),
				getQueryParamOf_AuthenticateUserRequest(),
				null,
				body,
				false, SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpHeaders);
		if (httpRequest == null) {
			LogAdapter.error(TAG, "httpRequest is null");
			return null;
		}

		HTTPResponse http_response = null;
		try {
			http_response = executeRequest(httpRequest);
		} catch (SonyWebApiException e) {
			LogAdapter.error(TAG, "executeHttpRequest() exception: ", e);
			setState(e.getNotice(), 0, e.getErrorCode());
		}
		return http_response;
	}
	/**
	 * Parses the success XML and pulls six fields by path. Any exception during parsing or lookup
	 * fails the call with GeneralSystemFailure, keeping the current notice and status code. Before
	 * anything is stored, it can refuse a different user, so the tokens of another account are not
	 * written in that case.
	 */
	private boolean handleAuthenticateUserResponse(String response) {
		LogAdapter.verbose(TAG, "handleAuthenticateUserResponse()");

		// - get Ssx Object
		// ----------------------------
		Ssx.Xml ssx_response = null;

		String user_id = "";
		String access_token = "";
		String access_secret = "";
		String legacy_token = "";
		String mbbs_url = "";
		String auth_type = "";

		// - parse response
		try {
			// - Ssx
			Ssx ssx = SsxFactory.createSsx();
			ssx_response = ssx.parse(response);

			// - userId
			user_id = getDataFromXML(ssx_response, "user/id");
			access_token  = getDataFromXML(ssx_response, "security/accessToken");
			access_secret = getDataFromXML(ssx_response, "security/accessSecret");
			legacy_token  = getDataFromXML(ssx_response, "security/legacyToken");
			mbbs_url      = getDataFromXML(ssx_response, "security/mbbsUri");
			auth_type     = getDataFromXML(ssx_response, "security/authType");
		} catch (Exception e) {
			// - error
			updateState(getNotices(),-1,getStatusCode(),WebApiConstants.Errors.GeneralSystemFailure,"Xml parse error.");
			return false;
		}

		// - compare user id
		if (isTokenExpired()) {
			String saved_userid = get("uInfo2");
			if (!TextUtils.isEmpty(saved_userid)) {
				if (!saved_userid.equals(user_id)) {
					LogAdapter.error(TAG, "user id not match !!\n" +
							" user_id from response    : " + user_id + "\n" +
							" user_id from savedValues : " + saved_userid);
					setState(WebApiConstants.Notices.ReloginDeviceAlreadyAssociated, 0, 0);
					return false;
				}
			}
		}

		m_user_id = user_id;

		// - save data
		saveData("accessToken", access_token, true);
		saveData("accessSecret", access_secret, true);
		saveData(WebApiConstants.Keys.legacyToken, legacy_token, true);
		saveData("mbbsUrl", mbbs_url, false);
		saveData("authType", auth_type, false);

		return true;
	}
	/**
	 * Mirrors processAuthenticateUserRequest for the clientAssociation call. Errors go through the
	 * same authenticate-error mapper, so a 401 here yields the same notices as a failed sign-in.
	 */
	private boolean processReAuthenticateUserRequest() {
		LogAdapter.verbose(TAG, "processReAuthenticateUserRequest()");
		boolean success = true;

		// - STEP1 -
		// - request to web api
		// ---------------------------------
		HTTPResponse http_response = sendReAuthenticateUserRequest();
		if (http_response == null) {
			LogAdapter.error(TAG, "sendReAuthenticateUserRequest() failed!");
			success = false;
		} else {
			// debug data
			debugDumpHttpResponse(http_response);

			String http_response_str = http_response.getContentStr();
			int httpStatusCode = http_response.getStatusCode();

			if (400 <= httpStatusCode && httpStatusCode <= 599)
			{
				handleErrorOf_sendAuthenticateUserRequest(http_response_str,httpStatusCode);
				success = false;
			}
			else if (!handleReAuthenticateUserResponse(http_response_str)) {
				LogAdapter.error(TAG, "handleReAuthenticateUserResponse() failed!");
				success = false;
			}
		}

		return success;

	}

	/**
	 * A signed GET with no body, with device info passed as query parameters instead of headers.
	 * No credential body is built, so this call does not depend on eBSUserName or eBSPassword.
	 */
	private HTTPResponse sendReAuthenticateUserRequest() {
		LogAdapter.verbose(TAG, "sendReAuthenticateUserRequest()");

		// - make HTTP Request
		HTTPRequest httpRequest = createSignedHttpRequest(
				"GET",
				getUrlOf_ReAuthenticateUserRequest(),
				null,null,null,
				true, SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpQueryParams);
		if (httpRequest == null) {
			LogAdapter.error(TAG, "httpRequest is null");
			return null;
		}

		HTTPResponse http_response = null;
		try {
			http_response = executeRequest(httpRequest);
		} catch (SonyWebApiException e) {
			LogAdapter.error(TAG, "executeHttpRequest() exception: ", e);
			setState(e.getNotice(),0,e.getErrorCode());
		}
		return http_response;
	}
	/**
	 * Reads only the user id and mbbsUri, the latter at the top level rather than under security.
	 * No user-id comparison is made, and the stored tokens are left untouched.
	 */
	private boolean handleReAuthenticateUserResponse(String response) {
		LogAdapter.verbose(TAG, "handleReAuthenticateUserResponse()");

		// - get Ssx Object
		// ----------------------------
		Ssx.Xml ssx_response = null;

		String user_id = "";
		String mbbs_url = "";

		// - parse response
		try {
			// - Ssx
			Ssx ssx = SsxFactory.createSsx();
			ssx_response = ssx.parse(response);

			// - userId
			user_id = getDataFromXML(ssx_response, "user/id");
			mbbs_url      = getDataFromXML(ssx_response, "mbbsUri");
		} catch (Exception e) {
			// - error
			updateState(getNotices(),-1,getStatusCode(),WebApiConstants.Errors.GeneralSystemFailure,"Xml parse error.");
			return false;
		}

		m_user_id = user_id;

		// - save data
		saveData("mbbsUrl", mbbs_url, false);

		return true;
	}
	/**
	 * A missing or empty isRegistered counts as not registered. Otherwise only the exact string
	 * "false" does, so "true" gives false, and so does any other non-empty value.
	 */
	private boolean isMbbsUrlRequired() {
		String s1 = get("isRegistered");
		DebugLogger.logValue("isRegistered : ", s1, TAG);
		if (s1 != null && s1.length() != 0) {
			return s1.equals("false");
		}
		return true;
	}
	/**
	 * Only the exact string "true" counts as registered, so a missing key or any other value sends
	 * processAuthorizeDevice through the full mbbs sequence.
	 */
	private boolean isRegistered() {
		String registered = get("isRegistered");
		return registered != null && registered.equals("true");
	}
	/**
	 * Only status 503 is treated as the store being down; handleErrorStatus uses this to choose
	 * the maintenance notice.
	 */
	private boolean isStoreDown(int httpStatusCode) {
		return httpStatusCode == 503;
	}
	/**
	 * Boolean.parseBoolean ignores case and returns false for null, so an absent tokenExpired key
	 * disables the user-id comparison.
	 */
	private boolean isTokenExpired() {
		String tokenExpired = get("tokenExpired");
		LogAdapter.verbose(TAG, "tokenExpired : " + tokenExpired);
		return Boolean.parseBoolean(tokenExpired);
	}
	/*===========================================================================*
	 * mbbs file methods
	 *===========================================================================*/
	private boolean extractInfosFromMbbsFile(String mbbsFileContent, HashMap<String, String> map) {

		// Parses the SOAP reply and reads the store ID, action-token URL and result code from
		// ReplyRegistration, plus an optional ATURL from ReplyKeydist. A parse failure sets
		// NoInternet with codes -1 and returns false. The map is filled before the result code is
		// checked, so on a non-zero code the error handler still receives the IDs and URLs it
		// needs to activate or deactivate.
		DebugLogger.logValue("extractInfosFromMbbsFile()\n mbbsFileContent :\n", mbbsFileContent, TAG);
		String serviceID;
		String actionTokenUrl;
		String results;
		String keydistUrl;
		try {
			// - xml parser
			Ssx ssx = SsxFactory.createSsx();
			Ssx.Xml mbbs_response = ssx.parse(mbbsFileContent);

        	// - id and base url
        	// ---------------------------------
			serviceID = mbbs_response.get("soap:Body/ReplyRegistration/StoreID");
			actionTokenUrl  = mbbs_response.get("soap:Body/ReplyRegistration/ATURL");
			results = mbbs_response.get("soap:Body/ReplyRegistration/ResultCode");
			keydistUrl = mbbs_response.get("soap:Body/ReplyKeydist/ATURL");
		} catch (Exception e1) {
			// - error
			ErrorLogUtil.appendAndLogError(e1, new StringBuilder("Exception : "), TAG, e1);
			setState(WebApiConstants.Notices.NoInternet, -1, -1);
			return false;
		}

		// debug log
		LogAdapter.verbose(TAG,"StoreID       : " + serviceID);
		LogAdapter.verbose(TAG,"ATURL         : " + actionTokenUrl);
		LogAdapter.verbose(TAG,"ResultCode    : " + results);
		DebugLogger.logValue("Keydist ATURL : ", keydistUrl, TAG);

		map.put("DRM", DRMType.MARLIN.toString());
		map.put("serviceID", serviceID);
		map.put("actionTokenUrl", actionTokenUrl);

		// Added only when the reply has a ReplyKeydist ATURL, whereas serviceID and actionTokenUrl
		// are put even when their lookup gave null.
		if (keydistUrl != null) {
			map.put("keydistUrl", keydistUrl);
		}

		// - check resultCode
		// ---------------------------------
		int resultCode = Integer.parseInt(results);
		if (resultCode != 0) {
			handleErrorOf_extractInfosFromMbbsFile(map,resultCode);
			return false;
		}

		return true;
	}
	/**
	 * Sends a plain unsigned GET to the URL supplied by the store. Returns null for an empty URL,
	 * or after recording the notice and code of a transport exception.
	 */
	private HTTPResponse sendMbbsFileRequest(String mbbsUrl) {
		LogAdapter.verbose(TAG, "sendMbbsFileRequest() mbbsUrl : " + mbbsUrl);

		// - make HTTP Request
		if (TextUtils.isEmpty(mbbsUrl)) {
			LogAdapter.error(TAG,"mbbsUrl is empty !!");
			return null;
		}
		HTTPRequest httpRequest = createGetRequest(mbbsUrl);

		HTTPResponse http_response = null;
		try {
			http_response = executeRequest(httpRequest);
		} catch (SonyWebApiException e) {
			LogAdapter.error(TAG, "executeHttpRequest() exception: ", e);
			setState(e.getNotice(),0,e.getErrorCode());
		}

		return http_response;
	}

	/*===========================================================================*
	 * marlin methods
	 *===========================================================================*/
	private HashMap requestServiceTo_ActivateMarlin(HashMap map) {
		// - service
		LogAdapter.verbose(TAG,"requestServiceTo_ActivateMarlin()\n user_data : " + map);
		// a map including DRM type, serviceId and actionTokenUrl

        return ReaderServiceBinding.getInstance().requestService(
        		1,
        		map);// a map including DRM type, serviceId and actionTokenUrl
	}
	/**
	 * Runs activation for the result-code recovery paths and, unlike the main activation routine,
	 * returns nothing to its caller. A null service result clears credentials and sets
	 * UnknownError with the mbbs result code. A Result of true calls startAssociation, which
	 * reruns processAuthorizeDevice and therefore the mbbs request unless isRegistered is already
	 * "true".
	 */
	private void processMarlinActivation(HashMap user_data, int errorCode) {
		// - request to service
		HashMap result_data = requestServiceTo_ActivateMarlin(user_data);

		if (result_data == null) {
			// - set error
			resetStoredCredentials2();
			setState(WebApiConstants.Notices.UnknownError,200,errorCode);
		} else {
			boolean isSuccess = (Boolean) result_data.get("Result");
			WebApiConstants.Errors adobeActivateError = (WebApiConstants.Errors) result_data.get("Error");
			String guid = null;
			// The cast is wrapped so that a GUID of an unexpected type is logged and ignored
			// instead of aborting the rest of the result handling.
			try {
				guid = (String) result_data.get("adobeGUID");
			} catch (Exception e) {
				LogAdapter.error(TAG, "exception : ", e);
			}

			// - update GUID
			if (!TextUtils.isEmpty(guid)) {
				put("adobeGUID", guid);
			}

			// - set state
			if (!isSuccess) {
				handleErrorOf_ActivateMarlin(result_data, adobeActivateError);
			} else {
				startAssociation(true);
			}
		}
	}
	private boolean activateMarlin(HashMap user_data) {
		// Sends the extracted map as service request 1. On failure, the shared error handler
		// clears stored credentials and sets a notice derived from the service's error string or
		// error value.
		LogAdapter.verbose(TAG,"activateMarlin()");
		boolean success = true;

		// - request to service
		HashMap result_data = requestServiceTo_ActivateMarlin(user_data);

		if (result_data == null){
			// - set error
			setState(WebApiConstants.Notices.UnknownError,200,-1);
			success = false;
		} else {
			Boolean isSuccess = (Boolean) result_data.get("Result");
			WebApiConstants.Errors adobeActivateError =
					(WebApiConstants.Errors) result_data.get("Error");

			// - set state
			if (!isSuccess) {
				handleErrorOf_ActivateMarlin(result_data, adobeActivateError);
				success = false;
			} else {
				setState(WebApiConstants.Notices.AllGood,200,0);
				// isRegistered lets the next processAuthorizeDevice skip the network sequence. The
				// three DRM flags are reset so that problems recorded earlier, such as a failed
				// deauthorization, no longer show.
				put("isRegistered", "true");
				put("isDrmCorrupted", "false");
				put("isDrmUpdated", "false");
				put("isMarlinDrmDeauthFailed", "false");
			}
		}

		return success;
	}

	// ------------------------------------------------
	// @ De-Activation
	// ------------------------------------------------
	private HashMap requestServiceTo_DeactivateMarlin(HashMap map){
		// - service
		LogAdapter.verbose(TAG, "requestServiceTo_DeactivateMarlin()");
		// Forwards the caller's map unchanged as service request 2. Callers build it with DRM,
		// serviceID and actionTokenUrl, either from a ReplyDelete or from the registration reply.
		HashMap mapDrmData = map;

    	return ReaderServiceBinding.getInstance().requestService(
    			2, 
    			mapDrmData);// a map including DRM type, actionTokenUrl, serviceId
	}
	/**
	 * Tears down in three steps. It sends a signed POST to clientDisassociation with empty user
	 * and password, then a GET of the mbbsUri named in that reply, then service request 2 with the
	 * StoreID and ATURL from the ReplyDelete part of the second reply. Each step proceeds only on
	 * status 200, and the last also needs ResultCode 0. Success requires the service to report
	 * Result true, after which isRegistered becomes "false". Unexpected exceptions, such as a
	 * missing node or a non-numeric ResultCode, reach the outer handler and are reported as
	 * NoInternet.
	 */
	private boolean disassociate() {
		LogAdapter.verbose(TAG, "disassociate()");
		boolean success = true;

		if (!getBoolean("connectedToNetwork", Boolean.FALSE)) {
			LogAdapter.error(TAG,"Can't disassociate: Not connected to network.");
			updateState(
					WebApiConstants.Notices.NoInternet,
					-1,
					-1,
					WebApiConstants.Errors.NotConnectedToTheInternet,
					"Can't disassociate: Not connected to network.");
			success = false;
		} else {
			try {
				// At first, we call MBBS for clear to disassociate
				LogAdapter.verbose(TAG, "--- step 1 ----------------------");
				// - make HTTP Request Header
				String url = "https://" + get("webAPI") + "clientDisassociation";
				String body = "<?xml version='1.0' encoding='UTF-8'?>" + 
				"<disassociationRequest xmlns=\"http://api.readerstore.draratro.com/api/ns/v1/userInfo\">"
				// User name and password are sent blank
				+ "<user></user>" + "<password></password>" + "</disassociationRequest>";

				LogAdapter.verbose(TAG, "disassociate: REQUEST XML:\n" + body);

				HTTPRequest httpRequest = createSignedHttpRequest(
						"POST",
						url,
						null,null,
						body,
						true, SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpHeaders);
				LogAdapter.verbose(TAG, "http request: " + httpRequest.toString());

				HTTPResponse http_response = null;
                try {
                    http_response = executeRequest(httpRequest);
                } catch (SonyWebApiException e) {
                    LogAdapter.error(TAG, "executeHttpRequest() exception: ", e);
                    setState(e.getNotice(),0,e.getErrorCode());
                    return false;
                }

				byte[] bArr = http_response.getContent();
				int contentlen = http_response.getContentLength();
				int httpStatusCode = http_response.getStatusCode();

				LogAdapter.verbose(TAG, "httpStatusCode : " + httpStatusCode);

				// - error
				// ---------------------------------
				if (httpStatusCode == 200) {
					// - get xml
					Ssx.Xml ssx_response;
					Ssx ssx = SsxFactory.createSsx();
					ssx_response = ssx.parse(bArr, 0, contentlen);
					LogAdapter.verbose(TAG, "response:\n" + ssx_response.toXml() + "\n");

					// - check user id
		        	// ---------------------------------
					if (!isUserIDMatch(ssx_response)) {
						updateState(
								WebApiConstants.Notices.DeauthorizedByOtherUser,
								httpStatusCode,
								0,
								WebApiConstants.Errors.DeauthorizationWarning,
                						"");
						return false;
					}

					// Then, execute HTTP Get for MbbsUri
					LogAdapter.verbose(TAG, "--- step 2 ----------------------");
					// - make HTTP Request
					String mbbsuri = ssx_response.get("mbbsUri");
					HTTPRequest dereg_request = createGetRequest(mbbsuri);
					LogAdapter.verbose(TAG, "http request : " + dereg_request);

	                try {
	                    http_response = executeRequest(dereg_request);
	                } catch (SonyWebApiException e) {
	                    LogAdapter.error(TAG, "disassociate: caught exception: ", e);
	                	setState(e.getNotice(),0,e.getErrorCode());
	    				return false;
	                }

					bArr = http_response.getContent();
					contentlen = http_response.getContentLength();
					httpStatusCode = http_response.getStatusCode();

					LogAdapter.verbose(TAG, "httpStatusCode : " + httpStatusCode);

					if (httpStatusCode == 200) {
						ssx = SsxFactory.createSsx();
						ssx_response = ssx.parse(bArr, 0, contentlen);
						LogAdapter.verbose(TAG, "response:\n" + ssx_response.toXml() + "\n");

						Ssx.Xml dereg = ssx_response.getNode("soap:Body/ReplyDelete");

						int res = Integer.parseInt(dereg.get("ResultCode"));
						LogAdapter.verbose(TAG, "resultCode : " + res);

						// ResultCode 0 continues to local deactivation. Any other value ends here
						// with that code: 2 is reported as IllegalMbbsRequestParameters and, for
						// example, 5 as InernalContentsServerError.
						if (res == 0) {
							LogAdapter.verbose(TAG, "--- step 3 ----------------------");
							// - proceed
							String s2 = dereg.get("StoreID");
							LogAdapter.verbose(TAG, "StoreID : " + s2);
							String s3 = dereg.get("ATURL");
							LogAdapter.verbose(TAG, "ATURL : " + s3);

							// - make service data
							HashMap user_data = new HashMap();
							user_data.put("DRM", DRMType.MARLIN.toString());
							user_data.put("serviceID", s2);
							user_data.put("actionTokenUrl", s3);

							// - call
                            HashMap result_data = requestServiceTo_DeactivateMarlin(user_data);
							LogAdapter.verbose(TAG, "adobeDeauthorizeResultMap : " + result_data);

							// A null or failed service result records the deauthorization-failed
							// flag, so the failure outlives this call's notice until a later
							// successful activation resets it to "false".
							if (result_data == null) {
								put("isMarlinDrmDeauthFailed", "true");
								setState(WebApiConstants.Notices.UnknownError,200,-1);
								success = false;
							} else {
								Boolean isSuccess = (Boolean) result_data.get("Result");

								if (isSuccess) {
									put("isRegistered", "false");
									setState(WebApiConstants.Notices.AllGood,200,0);
									success = true;
								} else {
                                    LogAdapter.error(TAG, "failure at Device deactivation");
									String error_string = "";
									int error_code = -1;

									put("isMarlinDrmDeauthFailed", "true");

									// A missing ErrorCode leaves -1. A cast or parse exception is
									// swallowed, keeping whatever values were assigned before it.
									try {
										error_string = (String) result_data.get("ErrorString");
										String error_code_str = (String) result_data.get("ErrorCode");
										if (!TextUtils.isEmpty(error_code_str)) {
											error_code = Integer.parseInt(error_code_str);
										}
									} catch (Exception e) {
									}

									LogAdapter.error(TAG,"error_string : " + error_string);
                                    LogAdapter.error(TAG,"error_code   : " + error_code);

									// The prefix of the error string picks the notice:
									// E_INCOMPATIBLE_ACTIVATION gives BadIdOrPw, E_SERVER_RESPONSE
									// and E_BAD_STREAM give NoInternet, and anything else gives
									// UnknownError. All carry DeauthorizationWarning.
									if(error_string.startsWith("E_INCOMPATIBLE_ACTIVATION")) {
										updateState(WebApiConstants.Notices.BadIdOrPw,200,error_code,WebApiConstants.Errors.DeauthorizationWarning,error_string);
									} else if (error_string.startsWith("E_SERVER_RESPONSE")
											|| error_string.startsWith("E_BAD_STREAM")){
										updateState(WebApiConstants.Notices.NoInternet,200,error_code,WebApiConstants.Errors.DeauthorizationWarning,error_string);
									} else {
										updateState(WebApiConstants.Notices.UnknownError,200,error_code,WebApiConstants.Errors.DeauthorizationWarning,error_string);
                                    }
									success = false;
								}
							}
						} else {
							// - fail
							LogAdapter.verbose(TAG,"fail resultCode : " + res);

		                    // - error
		                	setState((res == 2) ? WebApiConstants.Notices.IllegalMbbsRequestParameters : WebApiConstants.Notices.InernalContentsServerError,
		                			0,res);

							success = false;
						}
					} else {
						LogAdapter.verbose(TAG, "deauthorize fail");

	                    // - error
	                    setState(WebApiConstants.Notices.UnknownError,0,httpStatusCode);

						success = false;
					}
				} else {
					// Statuses below 300 other than 200 fail without setting a new notice.
					// Statuses of 300 and above are mapped from the body by handleErrorStatus.
					if (300 <= httpStatusCode) {
						handleErrorStatus(bArr, contentlen, httpStatusCode);
					}
					success = false;
				}
			} catch (Exception e) {
				ErrorLogUtil.appendAndLogError(e, new StringBuilder("Caught exception at Device deactivation: "), TAG, e);
				setState(WebApiConstants.Notices.NoInternet, -1, -1);
				success = false;
			}
		}

		return success;
	}

  /**
   * Uses only the application context to locate the nphome directory under the app's data
   * directory. The result of the delete is only logged, so a failed deletion does not stop the
   * caller.
   */
  public static void deleteNpHomeDirectory() {
    String dirPath = AppNetworkPreferencesIf.getInstance().getContext().getApplicationInfo().dataDir + "/nphome";
    LogAdapter.verbose(TAG, "Forced deauth for upgrade: deleting directory: \"" + dirPath + "\"");
    File npHomeDirFile = new File(dirPath);
    boolean rc = FileSystem.deleteDirectory(npHomeDirFile);
    LogAdapter.verbose(TAG, "deleteNpHomeDirectory: done deleting directory(success=" + rc + "): \"" + dirPath + "\"");
  }
	/**
	 * Looks up the user id first under the prefixed path and then under the unprefixed one, taking
	 * the first non-empty value. The check fails only when both the reply id and the saved uInfo2
	 * are non-empty and differ. For example, reply "u1" with nothing saved passes, and so does an
	 * empty reply id against a saved "u1".
	 */
	private boolean isUserIDMatch(Ssx.Xml ssx) {
		LogAdapter.verbose(TAG,"isUserIDMatch()");
		boolean success = true;

		final String[] paths = {"usr:user/usr:id", "user/id"};

		String user_id = "";
		for (String path : paths) {
			user_id = ssx.get(path);
			if (!TextUtils.isEmpty(user_id)) {
				break;
			}
		}
	    LogAdapter.verbose(TAG,"user_id=\"" + user_id + "\"");
	    String savedUserID = get("uInfo2");
	    LogAdapter.verbose(TAG,"savedUserID=\"" + savedUserID + "\"");

	    if (!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(savedUserID)) {
	    	if (!user_id.equals(savedUserID)) {
	    		success = false;
	    	}
	    }

		return success;
	}
	/**
	 * Maps a cor:error code from a disassociation error body to a notice, always with status 200
	 * whatever the real HTTP status was. Codes -20500 and -20501, and the default case, copy the
	 * cor:message text into the state. For -50500 and -40702 the notice is
	 * DisassociationSucceeded, even though the calling disassociate still returns false.
	 */
	private void setStateAccordingToErrorCode(int errorCode,Ssx.Xml ssx) {

		switch(errorCode) {
			case -20004:
			case -20003:
				setState(WebApiConstants.Notices.ClockError,200,errorCode);
				break;
			case -50500:
			case -40702:
		    	setState(WebApiConstants.Notices.DisassociationSucceeded,200,errorCode);
		    	break;
			case -20501:
			case -20500: {
				String errorMessage = ssx.get("cor:error/cor:message");
				updateState(	WebApiConstants.Notices.BadIdOrPw,
	    							200,
									errorCode,
	    							WebApiConstants.Errors.DeauthorizationWarning,
	    							errorMessage);
				} break;
			case -50501:
				setState(WebApiConstants.Notices.DeviceAssociatedToAnotherUser,200,errorCode);
				break;
			case -50511:
				setState(WebApiConstants.Notices.DeviceNotAssociatedToAnyUser,200,errorCode);
				break;
			default: {
				String errorMessage = ssx.get("cor:error/cor:message");
				updateState(WebApiConstants.Notices.SystemError,200,errorCode,WebApiConstants.Errors.GeneralSystemFailure,errorMessage);
				} break;
		}
	}
	/**
	 * A null-safe verbose dump of the status and the full body, called right after a non-null
	 * response and before any status checks.
	 */
	private void debugDumpHttpResponse(HTTPResponse http_response) {
        if (null == http_response) {
            return;
        }

        LogAdapter.verbose(TAG,"http response\n" +
                " status code : " + http_response.getStatusCode() + "\n" +
                " content     :\n" + http_response.getContentStr());

    }
    /*===========================================================================*
     * storage methods
     *===========================================================================*/
    private boolean saveData(String saveKey, String data, boolean secureSave) {
		// secured values are not written to the log
		LogAdapter.verbose(TAG, "saveData()\n" +
				" saveKey    : " + saveKey + "\n" +
				" data       : " + (secureSave ? "****" : data) + "\n" +
				" secureSave : " + secureSave);

		// Returns false only for a null or empty key; the callers in this class ignore the result.
		// The value is passed on unchanged, to secure storage when secureSave is set and to plain
		// storage otherwise.
		boolean success = true;

		// - is null or empty
		if (saveKey == null || saveKey.length() == 0) {
			// - error
			LogAdapter.error(TAG,"error : empty saveKey");
			success = false;
		}
		else {
			// - is secured ?
			if (secureSave) {
				putSecured(saveKey, data);
			}
			else {
				put(saveKey, data);
			}
		}
		return success;
    }
    private String getDataFromXML(Ssx.Xml ssx, String xml_response_name) {
    	LogAdapter.verbose(TAG,"getDataFromXML()\n" +
    			" field : " + xml_response_name);

    	// Logs the path and returns the parser's result for it as is, with no default for a
    	// missing path.
    	String value = ssx.get(xml_response_name);
    	return value;
    }

    /*===========================================================================*
     * error methods
     *===========================================================================*/
    private void handleErrorOf_ActivateMarlin(HashMap result_data,WebApiConstants.Errors adobeActivateError){
    	// Every activation failure first clears stored credentials and registration, so the user
    	// must sign in again. The error string prefix is checked before the error value.
    	// E_SERVER_RESPONSE or E_BAD_STREAM gives NoInternet. E_AUTH_BAD_DEVICE_KEY,
    	// E_INTERNAL_ERROR or E_INCOMPATIBLE_ACTIVATION gives SystemError. Otherwise
    	// TooManyActivations and NotConnectedToTheInternet map to their matching notices, and
    	// anything else gives UnknownError with a generic other-error value.
    	resetStoredCredentials2();

		String error_string = "";
    	int error_code = -1;
    	// A missing ErrorCode leaves -1. A non-numeric one throws inside the try and also leaves
    	// -1, with error_string already read.
    	try {
    		error_string = (String) result_data.get("ErrorString");
    		String error_code_str = (String) result_data.get("ErrorCode");
			if (!TextUtils.isEmpty(error_code_str)) {
				error_code = Integer.parseInt(error_code_str);
			}
    	} catch (Exception e) {}

    	if (!TextUtils.isEmpty(error_string) &&
    		(error_string.startsWith("E_SERVER_RESPONSE") || 
    		error_string.startsWith("E_BAD_STREAM"))) {				
	           updateState(WebApiConstants.Notices.NoInternet,200,error_code,adobeActivateError,error_string);
	    } else  if (!TextUtils.isEmpty(error_string) &&
					(error_string.startsWith("E_AUTH_BAD_DEVICE_KEY") ||
					 error_string.startsWith("E_INTERNAL_ERROR") ||
					 error_string.startsWith("E_INCOMPATIBLE_ACTIVATION"))) {
					updateState(WebApiConstants.Notices.SystemError,200,error_code,adobeActivateError,error_string);
			} else	if (adobeActivateError == WebApiConstants.Errors.TooManyActivations) {
	            updateState(WebApiConstants.Notices.TooManyActivations,200,error_code,adobeActivateError,error_string);
	    } else  if (adobeActivateError == WebApiConstants.Errors.NotConnectedToTheInternet) {
	           updateState(WebApiConstants.Notices.NoInternet,200,error_code,adobeActivateError,error_string);
	    } else {
	           updateState(WebApiConstants.Notices.UnknownError,200,error_code,WebApiConstants.Errors.OtherAdobeError,error_string);
	    }
    }
    private void handleErrorOf_sendAuthenticateUserRequest(String xhttp_response_str,int xhttpStatusCode){

		// Parses the error body for its cor:error code. -20504 gives AccountLocked, and -20003 or
		// -20004 give ClockError, each returning at once. If parsing or the lookup throws, the raw
		// text is searched instead: either clock code gives ClockError reported as -20004, and
		// -20011 gives NeedAuthToken. Otherwise the HTTP status decides: 400 and 401 give
		// NeedIdPw, 503 gives StoreDown, and anything else gives UnknownError.
		LogAdapter.verbose(TAG, "handleErrorOf_sendAuthenticateUserRequest()");
		// - error data
		// ---------
		int errorCode = 0;
		try {
			// - get xml
			// ---------------------------------
			Ssx.Xml ssx_response2;
			Ssx ssx2 = SsxFactory.createSsx();
			ssx_response2 = ssx2.parse(xhttp_response_str);

			errorCode = ssx_response2.getInt("cor:error@code");
			if (errorCode == -20504) {
				LogAdapter.error(TAG, "setting account locked with error " + errorCode);
				setState(WebApiConstants.Notices.AccountLocked, xhttpStatusCode, errorCode);

				return;
			}

			if (errorCode == -20004 ||
				errorCode == -20003 )
			{
				setState(WebApiConstants.Notices.ClockError, xhttpStatusCode, errorCode);
				return;
			}
		} catch (Exception e) {
			// - error
			LogAdapter.error(TAG, "exception : " + e.toString());
			if (!TextUtils.isEmpty(xhttp_response_str)) {
				if (xhttp_response_str.contains("-20004") || xhttp_response_str.contains("-20003")) {
					setState(WebApiConstants.Notices.ClockError, xhttpStatusCode, -20004);
					return;
				}
				if (xhttp_response_str.contains("-20011")) {
					setState(WebApiConstants.Notices.NeedAuthToken, xhttpStatusCode, -20011);
					return;
				}
			}
		}
		switch(xhttpStatusCode) {
			case HttpURLConnection.HTTP_BAD_REQUEST:
				updateState(WebApiConstants.Notices.NeedIdPw,
						xhttpStatusCode,
						errorCode,
						WebApiConstants.Errors.AuthenticationFailed,
						"Authentication failed.");
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				// Code -20011 reaches this branch only through a successful parse, because the
				// text fallback returns early on it; in that case the notice is AuthFailed.
				if (errorCode != -20011) {
					updateState(WebApiConstants.Notices.NeedIdPw,xhttpStatusCode,errorCode,WebApiConstants.Errors.AuthenticationFailed,"Authentication failed.");
				}
				else {
					updateState(WebApiConstants.Notices.AuthFailed,xhttpStatusCode,errorCode,WebApiConstants.Errors.AuthenticationFailed,"Authorization failed.");
				}
				break;
			case HttpURLConnection.HTTP_UNAVAILABLE:
				// When no code was parsed, errorCode is still 0, so an unparseable 503 is reported
				// with code 503; a parsed server code is kept instead.
				updateState(WebApiConstants.Notices.StoreDown,xhttpStatusCode,(errorCode == 0)?xhttpStatusCode:errorCode,WebApiConstants.Errors.StoreDownForMaintenance,"Store down for maintenance.");
				break;
			default:
				setState(WebApiConstants.Notices.UnknownError,xhttpStatusCode,errorCode);
				break;
		}

    }
    private void handleErrorOf_sendMbbsFileRequest(String xhttp_response_str,int xhttpStatusCode){

		// Uses the same clock-code handling as the authenticate mapper, but the text fallback runs
		// only when the body parses and the code lookup throws, and -20011 gives UnknownError
		// here. Every other outcome, including a body that cannot be parsed at all, ends in
		// UnknownError with the code read, or 0 if none.
		LogAdapter.verbose(TAG, "handleErrorOf_sendMbbsFileRequest()");
		// - error data
		// ---------
		int errorCode = 0;
		try {
			// - get xml
			// ---------------------------------
			Ssx.Xml ssx_response2;
			Ssx ssx2 = SsxFactory.createSsx();
			ssx_response2 = ssx2.parse(xhttp_response_str);
			try {
				errorCode = ssx_response2.getInt("cor:error@code");
			} catch (Exception e) {
				if (!TextUtils.isEmpty(xhttp_response_str)) {
					if (xhttp_response_str.contains("-20004") || xhttp_response_str.contains("-20003")) {
						setState(WebApiConstants.Notices.ClockError, xhttpStatusCode, -20004);
						return;
					}
					if (xhttp_response_str.contains("-20011")) {
						setState(WebApiConstants.Notices.UnknownError, xhttpStatusCode, -20011);
						return;
					}
				}
			}
		} catch (Exception e) {
			// - error
			LogAdapter.error(TAG, "Exception : " + e);
		}

		if (errorCode != -20004 && errorCode != -20003) {
			setState(WebApiConstants.Notices.UnknownError, xhttpStatusCode, errorCode);
			return;
		}
		setState(WebApiConstants.Notices.ClockError, xhttpStatusCode, errorCode);
    }
    /**
     * Maps a non-zero mbbs ResultCode to a notice or to recovery. -50510 retries activation.
     * -50506 disassociates, deactivates locally and, if the service answers, retries activation.
     * -50503 disassociates and, on success, deactivates and wipes stored names, tokens and
     * credentials. -50504, -50505 and -50507 drop the stored GUID. Codes not listed end as
     * NoInternet.
     */
    private void handleErrorOf_extractInfosFromMbbsFile(HashMap map,int errorCode) {
    	LogAdapter.verbose( TAG , "handleErrorOf_extractInfosFromMbbsFile() nResultCode : " + errorCode) ;

         // - error
     	setState((errorCode == 2) ? WebApiConstants.Notices.IllegalMbbsRequestParameters : WebApiConstants.Notices.InernalContentsServerError, 0, errorCode);

    	switch(errorCode) {
    		case -50508:
				setState(WebApiConstants.Notices.NeedIdPw, 200, errorCode);
				break;
    		case -50510:
			processMarlinActivation(map,errorCode);
    			break;
        	case -50509:
				updateState(WebApiConstants.Notices.SystemError,200,errorCode,WebApiConstants.Errors.GeneralSystemFailure,"");
				break;
			case -50507:
			case -50505:
			case -50504:
				delete("adobeGUID");
				setState(WebApiConstants.Notices.NeedAdobeIdPw, 200, errorCode);
				break;
			case -50506:
				disassociate();
				HashMap result_data = requestServiceTo_DeactivateMarlin(map);
				if (result_data == null) {
					resetStoredCredentials2();
					setState(WebApiConstants.Notices.UnknownError, 200, errorCode);
				}
				else {
					Boolean isSuccess = (Boolean) result_data.get("Result");
					WebApiConstants.Errors adobeDeactivateError = (WebApiConstants.Errors) result_data.get("Error");

					if (!isSuccess) {
						LogAdapter.error(TAG, "Couldn't deauthorize at Deactivate and reactivate!");
					}
					processMarlinActivation(map, errorCode);
				}
				break;
			case -50503:
				// - call deauth
				if (disassociate()) {
					result_data = requestServiceTo_DeactivateMarlin(map);
					if (result_data == null) {
						setState(WebApiConstants.Notices.MarkedAsLost,200,errorCode);
					}
					else {
						Boolean isSuccess = (Boolean) result_data.get("Result");
						WebApiConstants.Errors adobeDeactivateError = (WebApiConstants.Errors) result_data.get("Error");

						if (!isSuccess) {
							LogAdapter.error(TAG,"Couldn't deauthorize at MarkedAsLost!");
						}
					}
					// - set error
					delete("First Name");
					delete("Last Name");
					delete("accessToken");
					delete(WebApiConstants.Keys.legacyToken);
					resetStoredCredentials2();
				} else {
					LogAdapter.error(TAG, "Couldn't disassociate at MarkedAsLost!");
				}
				break;
			case -50502:
                updateState(WebApiConstants.Notices.Suspended,200,errorCode,WebApiConstants.Errors.ClientHasBeenSuspended,"");
            	break;
			case -50501:
				setState(WebApiConstants.Notices.DeviceAssociatedToAnotherUser,200,errorCode);
			    break;
			case -50500:
				setState(WebApiConstants.Notices.AllGood,200,errorCode);
				break;
			default: {
				updateState(WebApiConstants.Notices.NoInternet,200,errorCode,WebApiConstants.Errors.NotConnectedToTheInternet,"");
				break;
			}
    	}

    }
    /**
     * Maps a disassociation status of 300 or more. 503 means store maintenance. Otherwise an empty
     * body sets nothing, and an unparseable body gives NoInternet. A body without a readable
     * cor:error code is searched for the clock codes or -20011, then falls back to
     * setStateAccordingToErrorCode with code 0, which gives SystemError.
     */
    private void handleErrorStatus(byte[] bArr,int contentlen,int httpStatusCode) {
        if (isStoreDown(httpStatusCode)) {
        	updateState(WebApiConstants.Notices.StoreDown,httpStatusCode,httpStatusCode,WebApiConstants.Errors.StoreDownForMaintenance,"Store down for maintenance.");
        } else {
			if (contentlen > 0) {
				// - error data
				// ---------
				String http_response_str = null;
				try {
					// The body is decoded with the platform default charset only for logging and
					// the text fallback; the XML parser reads the raw bytes.
					http_response_str = new String(bArr, 0, contentlen);
					// - log response data
					LogAdapter.verbose(TAG, "http_response_str : \n" + http_response_str);
				} catch (Exception e) {}

				// - get xml
				// ---------------------------------
				Ssx.Xml ssx_response;
				try {
					Ssx ssx = SsxFactory.createSsx();
					ssx_response = ssx.parse(bArr, 0, contentlen);
					// - log response data
					LogAdapter.verbose(TAG,"deactivate device authentication response:\n" + ssx_response.toXml() + "\n");
				} catch (Exception e) {
		    		LogAdapter.error(TAG, "parse exception : " + e.toString());
		            setState(WebApiConstants.Notices.NoInternet, -1, -1);
		            return;
				}

				// - get error code

				int errorCode = 0;
				try {
					errorCode = ssx_response.getInt("cor:error@code");
					LogAdapter.error(TAG,"errorCode: " + errorCode);
				} catch (Exception e) {
					if (!TextUtils.isEmpty(http_response_str)) {
						LogAdapter.error(TAG,"http_response_str:" + http_response_str);
						if (http_response_str.contains("-20004") || http_response_str.contains("-20003")) {
							LogAdapter.error(TAG,"setting the clock error");
			            					setState(WebApiConstants.Notices.ClockError, httpStatusCode, -20004);
			            					return;
							}
						if (http_response_str.contains("-20011")) {
										setState(WebApiConstants.Notices.NeedAuthToken, httpStatusCode, -20011);
										return;
										}
						}
				}

				// - check error code
				setStateAccordingToErrorCode(errorCode, ssx_response);
			}
        }
    }
}
