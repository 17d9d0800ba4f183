/*
 * Base for the reader store web API. It keeps the user's credentials in memory and routes key
 * reads and writes to that map or to the app, network or region preference stores. It builds and
 * signs requests through the auth helper created in the constructor, and records each outcome in
 * shared notice and status fields. Subclasses supply the authorization steps. The public entry
 * points set userCredentials and the authorized flag before calling those steps. callWebApi resets
 * state and delegates to syncData2, which picks an endpoint by module number, runs the request and
 * returns the response or null with the failure recorded for the getters.
 */
package com.draratro.drbd.reader.webapi;

import android.text.TextUtils;

import app.resources.ErrorLogUtil;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.http.HTTPConnectionException;
import com.draratro.drbd.java.net.http.HTTPFactory;
import com.draratro.drbd.java.net.http.HTTPRequest;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.java.util.logging.LogFactory;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.webapi.SonyAuth;
import com.draratro.drbd.reader.java.webapi.SonyWebApi;
import com.draratro.drbd.reader.java.webapi.WebApiKeys;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.DebugLogger;

import platform.PlatformInterface;

/**
 * All outcome fields are public and shared by every call, and each request overwrites them through
 * updateState. Read the getters right after the call whose result you need.
 */
public abstract class ReaderStoreWebApiBase extends SavedValues implements IReaderStoreWebApi {
  public String errorMessage;
  public WebApiConstants.Notices notice;
  /**
   * Set to null by forget(). The request builders and executeRequest dereference it without a null
   * check.
   */
  public SonyAuth sonyAuth = null;
  /**
   * Raw map holding credential values by key. associateUser and authenticateUser replace it with
   * the caller's map, or with an empty map on null, and the private helpers below read and write
   * it.
   */
  public HashMap userCredentials = null;
  /**
   * Set true by associateUser and false by deauthorize. While true, the user-name lookup in get
   * and getSecured asks the reader service before the credential map.
   */
  public boolean authorized = false;

  /**
   * Changed only when updateState receives a non-null error, so setState never clears an earlier
   * error.
   */
  public WebApiConstants.Errors error;

  /**
   * HTTP status of the last handled reply. It is 0 when the request failed before a reply and -1
   * on an internal error or an unknown module.
   */
  public int httpCode;

  /**
   * Service-level result code: a parsed error code, a fixed negative code, or the HTTP status when
   * no code could be read.
   */
  public int statusCode;

  public ReaderStoreWebApiBase() {
    this.sonyAuth = new SonyAuth(new SonyAuthParametersBase(this), 60000, LogFactory.instance().createLogger());
  }

  /**
   * Returns true when the text contains none of the listed words, compared after toLowerCase.
   * Matching is by substring, so "Updated" returns false. A null argument throws, so callers must
   * check for null first.
   */
  public static boolean checkSqlInjection(String str) {
    LogAdapter.verbose("ReaderStoreWebApiBase", "checkSQLInjection()");

    String tempStr = str.toLowerCase();
    if (!tempStr.contains("select") && !tempStr.contains("update") && !tempStr.contains("insert")
        && !tempStr.contains("delete") && !tempStr.contains("create")
        && !tempStr.contains("drop") && !tempStr.contains("trun") && !tempStr.contains("exec"))
      return true;
    return false;
  }

  /**
   * Never returns null: a missing map or a missing key both give an empty string, so callers can
   * test isEmpty directly.
   */
  private String getFromUserCredentials(String key) {
    if (this.userCredentials == null) {
      LogAdapter.error("ReaderStoreWebApiBase", "[get] user_credentials is null !!");
      return "";
    }

    String value = (String) this.userCredentials.get(key);
    if (value != null) {
      return value;
    }

    return "";
  }

  /**
   * Returns the value whether or not it was stored. With no map, the write is only logged and then
   * dropped.
   */
  private String setToUserCredentials(String key, String value) {
    if (this.userCredentials == null) {
      LogAdapter.error("ReaderStoreWebApiBase", "[set] user_credentials is null !!");
      return value;
    }

    this.userCredentials.put(key, value);
    return value;
  }

  @Override
  public boolean associateUser(HashMap<String, String> credentials, boolean doForce) {
    LogAdapter.verbose("ReaderStoreWebApiBase", "associateUser()" + "  data: "
        + (credentials != null ? credentials.keySet() : null) + " skipAssociate: " + doForce);
    // Marks the instance authorized before association, so any user-name lookup made during
    // startAssociation consults the reader service.
    if (!this.authorized) {
      this.authorized = true;
    }

    // The caller's map is kept by reference, so later puts of credential keys write into that same
    // map.
    this.userCredentials = credentials;
    if (credentials == null) {
      this.userCredentials = new HashMap();
    }

    // doForce goes straight to the subclass, and the subclass's boolean is the result.
    return startAssociation(doForce);
  }

  public abstract boolean startAssociation(boolean paramBoolean);

  @Override
  public WebApiConstants.Notices authenticateUser(HashMap<String, String> credentials) {
    LogAdapter.verbose("ReaderStoreWebApiBase", "authenticateUser()\n data: " + (credentials != null ? credentials.keySet() : null));

    this.userCredentials = credentials;
    if (credentials == null) {
      this.userCredentials = new HashMap();
    }

    // getSecured reads this key from the credential map, so it is never null. A non-empty token
    // skips the name and password check entirely.
    String authToken = getSecured("eBSAuthToken");
    if (!authToken.isEmpty()) {
      finishAuthentication();
    } else {
      String adobe_username = getSecured("eBSUserName");
      String adobe_password = getSecured("eBSPassword");

      LogAdapter.verbose("ReaderStoreWebApiBase", "user_name : " + adobe_username);
      LogAdapter.verbose("ReaderStoreWebApiBase", "password  : ***");

      // Either value containing a listed word sets BadIdOrPw and skips finishAuthentication. For
      // example, a password containing "drop" is rejected without any network call.
      if (((adobe_username != null) && (!checkSqlInjection(adobe_username)))
          || ((adobe_password != null) && (!checkSqlInjection(adobe_password)))) {
        LogAdapter.error("ReaderStoreWebApiBase", "BadIdOrPw\n username : " + adobe_username + "\n password : ***");
        this.notice = WebApiConstants.Notices.BadIdOrPw;
      } else {
        finishAuthentication();
      }
    }

    // notice is not reset at the start of this method, so the value returned is whatever the check
    // or the subclass last set.
    return this.notice;
  }

  public abstract boolean finishAuthentication();

  @Override
  public WebApiConstants.Notices deauthorize() {
    LogAdapter.verbose("ReaderStoreWebApiBase", "deauthorize()");

    // The subclass's boolean is ignored; the caller sees the outcome only through notice.
    clearAuthorization();
    this.authorized = false;
    return this.notice;
  }

  public abstract boolean clearAuthorization();

  /**
   * Plain GET through the helper's proxy with the stored user agent. No auth parameters are added.
   */
  public final HTTPRequest createGetRequest(String url) {
    LogAdapter.verbose("ReaderStoreWebApiBase", "createHttpRequest()");

    HTTPRequest http_request = HTTPFactory.instance().createHTTPRequest();
    http_request.initialize("GET", this.sonyAuth.getProxyHost(), this.sonyAuth.getProxyPort(), url, null, null, get("HTTPUserAgent"), null, null);

    return http_request;
  }

  public final HTTPRequest createSignedHttpRequest(String http_method, String http_url, Map http_queryParams, HashMap unsigned_headers, String http_body, boolean authRequired, SonyAuth.SonyAuthDeviceInfo sonyAuthDeviceInfo) {
    LogAdapter.verbose("ReaderStoreWebApiBase", "createHttpRequest()\n http_method        : " + http_method + "\n http_queryParams   : " + http_queryParams + "\n http_headers       : null" + "\n unsigned_headers   : " + unsigned_headers + "\n http_body          : " + http_body + "\n authRequired       : " + authRequired + "\n sonyAuthDeviceInfo : " + sonyAuthDeviceInfo);

    // Only URLs containing the keeplist path get a JSON content type; any other URL, including an
    // empty or null one, uses XML. The type is set on the shared helper just before the request is
    // built from it.
    String contentType = (TextUtils.isEmpty(http_url)) || (!http_url.contains("allpurpose/rsc/keeplist")) ? "application/xml" : "application/json";
    this.sonyAuth.setContentType(contentType);

    // The fourth argument is always null here; caller-supplied extra headers travel as
    // unsigned_headers.
    HTTPRequest http_request = this.sonyAuth.createHttpRequest(http_method, http_url, http_queryParams, null, unsigned_headers, http_body, authRequired, sonyAuthDeviceInfo);

    return http_request;
  }

  @Override
  public void forget() {
    LogAdapter.verbose("ReaderStoreWebApiBase", "forget()");

    // After this the helper is null. createGetRequest, createSignedHttpRequest, performHttpRequest
    // and executeRequest would then throw NullPointerException.
    if (this.sonyAuth != null) {
      this.sonyAuth.reset();
    }
    this.sonyAuth = null;
  }

  @Override
  public WebApiConstants.Notices getNotices() {
    return this.notice;
  }

  @Override
  public String getErrorMessage() {
    return this.errorMessage;
  }

  @Override
  public WebApiConstants.Errors getErrors() {
    return this.error;
  }

  @Override
  public int getStatusCode() {
    return this.statusCode;
  }

  @Override
  public int getHttpCode() {
    return this.httpCode;
  }

  @Override
  public String getUsername() {
    LogAdapter.verbose("ReaderStoreWebApiBase", "getUsername()");

    // Goes through getSecured, so while authorized the reader service's user id is preferred over
    // the stored credential.
    return getSecured("adobeUserName");
  }

  @Override
  public void downloadContent(HashMap payloadMap) {
    LogAdapter.verbose("ReaderStoreWebApiBase", "downloadContent()");

    // Passes the payload to the reader service binding with request type 3. Its result is
    // discarded.
    ReaderServiceBinding.getInstance().requestService(3, payloadMap);
  }

  @Override
  public String getStoreUrl(String dest_url) {
    DebugLogger.log("getStoreUrl() destUrl : ", dest_url, "ReaderStoreWebApiBase");
    // Clears any earlier notice and codes before the URL is built.
    setState(WebApiConstants.Notices.AllGood, 0, 0);

    String authUrl = "";
    String is_registered = "false";
    try {
      String authCommand = get("homeAuth");
      // An empty region setting falls back to a built-in default address.
      if (TextUtils.isEmpty(authCommand)) {
        authCommand = "https://ebookstore.example/auth";
      }

      is_registered = get("isRegistered");
      LogAdapter.verbose("ReaderStoreWebApiBase", "isRegistered : " + is_registered);
      // A missing or empty registration flag is sent as "false".
      if ((is_registered == null) || (is_registered.length() < 1)) {
        is_registered = "false";
      }
      String http_url = authCommand;

      Map http_queryParams = new HashMap();
      http_queryParams.put("dest_url", dest_url);
      http_queryParams.put("m_is_registered", is_registered);

      // Device info goes into the query string, and only the URL of the built request is returned.
      // The request itself is never executed here.
      HTTPRequest http_request = createSignedHttpRequest("GET", http_url, http_queryParams, null, null, true, SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpQueryParams);
      LogAdapter.verbose("ReaderStoreWebApiBase", "http_request : \n" + http_request.toString());

      authUrl = http_request.getUrl();
      LogAdapter.verbose("ReaderStoreWebApiBase", "return url : " + authUrl);

      return authUrl;
    } catch (Exception e) {
      // Any failure, including a null helper after forget(), yields an empty string while notice
      // stays AllGood.
      ErrorLogUtil.logException(e, new StringBuilder().append("exception:"), "ReaderStoreWebApiBase");
    }

    return "";
  }

  @Override
  public final String get(String key) {
    if (key.equals("adobeGUID")) {
      // Asks the reader service first. A non-empty answer is also written back to preferences;
      // otherwise the cached preference value is used.
      HashMap payloadMap = ReaderServiceBinding.getInstance().requestService(12, null);

      if (payloadMap == null) {
        return AppNetworkPreferencesIf.getInstance().getStringValue(key);
      }

      String userId = StringUtil.getHashVal("adobeGUID", payloadMap);
      if (TextUtils.isEmpty(userId)) {
        userId = AppNetworkPreferencesIf.getInstance().getStringValue(key);
      } else {
        AppNetworkPreferencesIf.getInstance().setStringValue(key, userId);
      }
      // On the service path, a null result is turned into an empty string.
      if (userId != null) {
        return userId;
      }

      return "";
    }

    if (key.equals("isAppRuning")) {
      // Reports running only while the network preferences hold a context.
      if (AppNetworkPreferencesIf.getInstance().getContext() == null) {
        return "false";
      }

      return "true";
    }

    if (key.equals(WebApiConstants.Keys.deviceId)) {
      PlatformInterface platformIf = AppPreferencesIf.getInstance().getpIf();
      // Empty string while the platform interface is not yet set.
      if (platformIf != null) {
        return platformIf.getDeviceID();
      }

      return "";
    }

    if (key.equals(WebApiConstants.Keys.deviceModel)) {
      return AppNetworkPreferencesIf.getInstance().getDeviceModel();
    }

    if (key.equals(WebApiConstants.Keys.deviceVersion)) {
      return AppNetworkPreferencesIf.getInstance().getDeviceVersion();
    }

    if (key.equals("webAPI")) {
      return RegionSettingsFactory.getInstance().getStringValue("webAPI");
    }

    if (key.equals("HTTPUserAgent")) {
      return AppNetworkPreferencesIf.getInstance().getHTTPUserAgent();
    }

    if (key.equals("homeAuth")) {
      return RegionSettingsFactory.getInstance().getStringValue("homeAuth");
    }

    // While authorized, the reader service's user id wins. An empty id or the bare "urn:id:"
    // prefix falls back to the credential map, whose value is null if the map lacks the key.
    if ((key.equals("adobeUserName")) && (this.authorized)) {
      HashMap payloadMap = ReaderServiceBinding.getInstance().requestService(14, null);
      String userName = "";
      if (payloadMap != null) {
        userName = StringUtil.getHashVal("adobeUID", payloadMap);
        if (userName == null) {
          userName = "";
        }
      }
      if (TextUtils.isEmpty(userName) || (userName.equals("urn:id:"))) {
        try {
          if (this.userCredentials != null) {
            String val = (String) this.userCredentials.get(key);
            return val;
          }
        } catch (Exception e) {
          return "";
        }
      } else {
        return userName;
      }
      return "";
    }

    // Credential keys are read only from the in-memory map, never from preferences. When not
    // authorized, the user-name key also lands here.
    if ((key.equals("eBSPassword")) || (key.equals("adobePassword")) 
      || (key.equals("eBSUserName")) || (key.equals("adobeUserName"))) {
      return getFromUserCredentials(key);
    }

    // Returns "false" when the platform interface is missing or reports no network.
    if (key.equals("connectedToNetwork")) {
      PlatformInterface pifObj = AppPreferencesIf.getInstance().getpIf();

      if (pifObj != null) {
        if (!pifObj.isNetworkAvailable())
          return "false";
      } else {
        return "false";
      }
      return "true";
    }

    // The signing key name and secret are served from static fields of WebApiKeys rather than from
    // preferences.
    if (key.equals(WebApiKeys.Keys.keyName)) {
      try {
        key = WebApiKeys.activeKey;
        return key;
      } catch (Exception e) {
        ErrorLogUtil.appendAndLogError(e, new StringBuilder().append("Caught Exception: "), "ReaderStoreWebApiBase", e);
      }
    }
    if (key.equals(WebApiKeys.Keys.secretKeyName)) {
      try {
        key = WebApiKeys.activeSecret;
        return key;
      } catch (Exception e) {
        ErrorLogUtil.appendAndLogError(e, new StringBuilder().append("Caught Exception: "), "ReaderStoreWebApiBase", e);
      }
    }

    if (key.equals("uInfo")) {
      return AppPreferencesIf.getInstance().getStringValue("uInfo");
    }

    if (key.equals("uInfo2")) {
      return AppPreferencesIf.getInstance().getStringValue("uInfo2");
    }

    if (key.equals("tokenExpired")) {
      // Stored as a boolean and returned as "true" or "false".
      return String.valueOf(AppPreferencesIf.getInstance().getBoolValue("tokenExpired"));
    }

    if (key.equals("RECOMMENDATION_HASH")) {
      return AppPreferencesIf.getInstance().getStringValue("RECOMMENDATION_HASH");
    }

    return AppNetworkPreferencesIf.getInstance().getStringValue(key);
  }

  @Override
  public final String getSecured(String key)
  {
    if ((key.equals("adobeUserName")) && (this.authorized)) {
      HashMap payloadMap = ReaderServiceBinding.getInstance().requestService(14, null);
      String userName = "";
      if (payloadMap != null) {
        userName = StringUtil.getHashVal("adobeUID", payloadMap);
        if (userName == null) userName = "";

      }

      if (TextUtils.isEmpty(userName) || (userName.equals("urn:id:"))) {
        try {
          if (this.userCredentials != null) {
            String val = (String) this.userCredentials.get(key);
            return val;
          }
        } catch (Exception e) {
          return "";
        }
      } else {
        return userName;
      }
      return "";
    }

    // The auth token is only ever read from memory, so it is empty unless the caller's credential
    // map supplied it.
    if ((key.equals("eBSPassword")) || (key.equals("adobePassword")) 
      || (key.equals("eBSUserName")) || (key.equals("adobeUserName")) 
      || (key.equals("eBSAuthToken"))) {
      return getFromUserCredentials(key);
    }

    return AppNetworkPreferencesIf.getInstance().getSecuredStringValue(key);
  }

  @Override
  public void reset() {
    LogAdapter.verbose("ReaderStoreWebApiBase", "reset()");
    this.notice = WebApiConstants.Notices.AllGood;
    this.statusCode = 0;
  }

  /**
   * With null error and message, the earlier error and errorMessage survive unless the notice is
   * AllGood, which blanks the message.
   */
  public final void setState(WebApiConstants.Notices notice, int httpStatusCode, int status) {
    updateState(notice, httpStatusCode, status, null, null);
  }

  public final void updateState(WebApiConstants.Notices notice, int httpStatusCode, int status, WebApiConstants.Errors error, String errorMsg) {
    this.notice = notice;

    this.httpCode = httpStatusCode;

    this.statusCode = status;

    if (error != null) {
      this.error = error;
    }

    if (errorMsg != null) {
      this.errorMessage = errorMsg;
    }

    // This check runs after errorMsg is applied, so an AllGood notice clears the message even when
    // one was passed.
    if (notice == WebApiConstants.Notices.AllGood) {
      this.errorMessage = "";
    }

    LogAdapter.verbose("ReaderStoreWebApiBase", "newState()\nnotice         : " + this.notice + "\nhttpStatusCode : " + this.httpCode + "\nstatusCode     : " + this.statusCode + "\nerror          : " + this.error + "\nerrorMsg       : " + this.errorMessage + "\n");
  }

  @Override
  public HTTPResponse performHttpRequest(String method, String url, String returnStr, String userAgent) {
    LogAdapter.verbose("ReaderStoreWebApiBase", "performHttpRequest()");

    HTTPRequest httpRequest = HTTPFactory.instance().createHTTPRequest();
    httpRequest.initialize(method, this.sonyAuth.getProxyHost(), this.sonyAuth.getProxyPort(), url, null, returnStr, userAgent != null ? userAgent : AppNetworkPreferencesIf.getInstance().getHTTPUserAgent(), null, null);

    try
    {
      HTTPResponse httpResponse = executeRequest(httpRequest);

      return httpResponse;
    } catch (SonyWebApiException e) {
      LogAdapter.error("ReaderStoreWebApiBase", "Caught Exception: ", e);
      // On failure, records the exception's notice and code with httpCode 0, then returns null.
      setState(e.getNotice(), 0, e.getErrorCode());
    }return null;
  }

  /**
   * Turns every failure into the web-API exception. An unverified peer becomes SSLPeerUnverified
   * with code -20003; a connection error or any other exception becomes NoInternet with -1.
   */
  public final HTTPResponse executeRequest(HTTPRequest http_request)
    throws SonyWebApiException
  {
    LogAdapter.verbose("ReaderStoreWebApiBase", "executeHttpRequest()\n http_request :\n" + http_request);
    try
    {
      return this.sonyAuth.executeHttpRequest(http_request);
    } catch (SSLPeerUnverifiedException e) {
      throw new SonyWebApiException(e.toString(), e, WebApiConstants.Notices.SSLPeerUnverified, -20003);
    } catch (HTTPConnectionException e) {
      throw new SonyWebApiException(e.toString(), e, WebApiConstants.Notices.NoInternet, -1);
    } catch (Exception e) {
      throw new SonyWebApiException(e.toString(), e, WebApiConstants.Notices.NoInternet, -1);
    }
  }

  public final String put(String key, String val) {
    LogAdapter.verbose("ReaderStoreWebApiBase", "put()\n key   : " + key + "\n value : ***");

    if ((key.equals("eBSPassword")) || (key.equals("adobePassword")) 
      || (key.equals("eBSUserName")) || (key.equals("adobeUserName"))) {
      return setToUserCredentials(key, val);
    }

    if (key.equals("uInfo")) {
      AppPreferencesIf.getInstance().setStringValue(key, val);
      return val;
    }

    if (key.equals("uInfo2")) {
      AppPreferencesIf.getInstance().setStringValue(key, val);
      return val;
    }

    AppNetworkPreferencesIf.getInstance().setStringValue(key, val);
    return val;
  }

  public final String putSecured(String key, String val)
  {
    LogAdapter.verbose("ReaderStoreWebApiBase", "putSecured()\n key   : " + key + "\n value : ***");

    if ((key.equals("eBSPassword")) || (key.equals("adobePassword")) 
      || (key.equals("eBSUserName")) || (key.equals("adobeUserName"))) {
      return setToUserCredentials(key, val);
    }

    AppNetworkPreferencesIf.getInstance().setSecuredStringValue(key, val);
    return val;
  }

  @Override
  public final void delete(String key)
  {
    LogAdapter.verbose("ReaderStoreWebApiBase", "delete() key: " + key);
    AppNetworkPreferencesIf.getInstance().deleteKey(key);
  }

  @Override
  public WebApiConstants.Notices reAuthenticateUser() {
    LogAdapter.verbose("ReaderStoreWebApiBase", "reAuthenticateUser()");

    refreshAuthorization();
    return this.notice;
  }

  public abstract boolean refreshAuthorization();

  @Override
  public HTTPResponse callWebApi(int syncModuleType, String sysId, String query, int ipr, int ridx, String httpMethod, String reqBody)
  {
    LogAdapter.verbose("ReaderStoreWebApiBase", "callWebApi()");

    // Clears notice and statusCode, then sends the request with no extra headers.
    reset();
    Map sonyAuthHttpHeaders = null;
    return syncData2(syncModuleType, sysId, query, ipr, ridx, httpMethod, sonyAuthHttpHeaders, reqBody);
  }

  @Override
  public HTTPResponse callWebApi(SonyWebApi.SyncModuleType syncModuleType, String httpMethod, String query, Map<String, String> sonyAuthHttpHeaders, String reqBody)
  {
    // The enum form passes no content id and zero paging values. sysId becomes empty, yet paged
    // modules still append ipr=0&ridx=0 to the query.
    reset();
    String sysId = null;
    int ipr = 0;
    int ridx = 0;
    return syncData2(syncModuleType.value(), sysId, query, ipr, ridx, httpMethod, sonyAuthHttpHeaders, reqBody);
  }

  public final HTTPResponse syncData2(int syncModuleType, String sysId, String query, int ipr, int ridx, String reqMethod, Map sonyAuthHttpHeaders, String reqBody)
  {
    LogAdapter.verbose("ReaderStoreWebApiBase", "syncData()" + "\n syncModule : " + syncModuleType + "\n[ 0:Bookmark 1:ReadingLocaion 2:Notes 3:Entitlements 4:Recommendations 5:SystemConfig 6:UriConversion 7:Download 8:PointRewards 9:Notifications(RS) 10:History(RS) 11:Keeplist(RS) 12:BookInfo(RS) +" + "  13:NewPublication(RS) 14:FreeBook(RS) ]" + "\n contentID  : " + sysId + "\n query      : " + query + "\n ipr        : " + ipr + "\n ridx       : " + ridx + "\n httpMethod : " + reqMethod + "\n httpHeader : " + sonyAuthHttpHeaders + "\n xmlstr     : " + reqBody);

    // Starting from AllGood means any returned response leaves a clean state.
    setState(WebApiConstants.Notices.AllGood, 0, 0);

    // Nulls become empty strings so the length checks below cannot throw.
    if (sysId == null) sysId = "";
    if (query == null) query = "";

    String http_method = "";
    String http_url = "";

    Map http_queryParams = null;
    HashMap http_headers = null;
    // Default placement of device info; several modules switch it to query parameters.
    SonyAuth.SonyAuthDeviceInfo sonyAuthDeviceInfo = SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpHeaders;

    boolean authRequired = true;
    try
    {
      switch (syncModuleType) {
      case 0:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "markups";
        // Paging values follow an "&" only when a query already exists. For example, query "a=1"
        // with ipr 10 and ridx 0 becomes "a=1&ipr=10&ridx=0".
        query += (query.length() > 0 ? "&" : "") + "ipr=" + Integer.toString(ipr) + "&ridx=" + Integer.toString(ridx);
        authRequired = true;
        break;
      case 2:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "notes";
        query += (query.length() > 0 ? "&" : "") + "ipr=" + Integer.toString(ipr) + "&ridx=" + Integer.toString(ridx);
        authRequired = true;
        break;
      case 5:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "systemConfig";
        query += (query.length() > 0 ? "&" : "") + "ipr=" + Integer.toString(ipr) + "&ridx=" + Integer.toString(ridx);
        authRequired = false;
        break;
      case 6:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "uriConversion";
        query += (query.length() > 0 ? "&" : "") + "ipr=" + Integer.toString(ipr) + "&ridx=" + Integer.toString(ridx);

        authRequired = false;
        break;
      // Reading positions get no paging parameters.
      case 1:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "readingPositions";
        authRequired = true;
        break;
      case 7:
        // the query itself is used as the request URL
        http_method = reqMethod;
        // Clearing the query after copying it stops it being appended to the URL a second time
        // below.
        http_url = query;
        query = "";
        authRequired = false;
        break;
      case 4:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "recommendations";

        String hash = get("RECOMMENDATION_HASH", "");
        LogAdapter.verbose("ReaderStoreWebApiBase", "Recommendation HASH: " + hash);
        http_headers = null;
        // A non-empty stored hash is sent as If-None-Match. A 304 reply falls into the below-400
        // branch and is returned unchanged.
        if (!TextUtils.isEmpty(hash)) {
          http_headers = new HashMap();
          http_headers.put("If-None-Match", hash);
        }
        query += (query.length() > 0 ? "&" : "") + "ipr=" + Integer.toString(ipr) + "&ridx=" + Integer.toString(ridx);

        authRequired = true;
        break;
      case 3:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "entitlements";
        query += (query.length() > 0 ? "&" : "") + "ipr=" + Integer.toString(ipr) + "&ridx=" + Integer.toString(ridx);
        authRequired = true;
        break;
      case 8:
        int updateMode = AppPreferencesIf.getInstance().getIntValue("PointUpdateModeSelect", 0);
        http_method = reqMethod;

        http_url = "https://" + get("webAPI") + "pointsTotalRewards";

        // Mode 1 puts "?forceUpdate=yes" into the URL, so a non-empty query appended later is
        // joined with "&".
        if (updateMode == 1) {
          http_url += "?forceUpdate=yes";
        }

        authRequired = true;
        // Caller headers are copied into a new map only when non-empty. Modules 4 and 8 to 14 are
        // the only ones that send extra headers.
        if ((sonyAuthHttpHeaders != null) && (!sonyAuthHttpHeaders.isEmpty())) {
          http_headers = new HashMap(sonyAuthHttpHeaders);
        }
        break;
      case 9:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "allpurpose/rsc/notifications";

        authRequired = true;
        sonyAuthDeviceInfo = SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpQueryParams;
        if ((sonyAuthHttpHeaders != null) && (!sonyAuthHttpHeaders.isEmpty())) {
          http_headers = new HashMap(sonyAuthHttpHeaders);
        }

        break;
      case 10:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "allpurpose/rsc/history";

        authRequired = true;
        sonyAuthDeviceInfo = SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpQueryParams;
        if ((sonyAuthHttpHeaders != null) && (!sonyAuthHttpHeaders.isEmpty())) {
          http_headers = new HashMap(sonyAuthHttpHeaders);
        }

        break;
      case 11:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "allpurpose/rsc/keeplist";

        authRequired = true;
        if ((sonyAuthHttpHeaders != null) && (!sonyAuthHttpHeaders.isEmpty())) {
          http_headers = new HashMap(sonyAuthHttpHeaders);
        }

        break;
      case 12:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "allpurpose/rsc/item";

        authRequired = true;
        sonyAuthDeviceInfo = SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpQueryParams;
        if ((sonyAuthHttpHeaders != null) && (!sonyAuthHttpHeaders.isEmpty())) {
          http_headers = new HashMap(sonyAuthHttpHeaders);
        }

        break;
      case 13:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "allpurpose/rsc/continuation";

        authRequired = true;
        sonyAuthDeviceInfo = SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpQueryParams;
        if ((sonyAuthHttpHeaders != null) && (!sonyAuthHttpHeaders.isEmpty())) {
          http_headers = new HashMap(sonyAuthHttpHeaders);
        }

        break;
      case 14:
        http_method = reqMethod;
        http_url = "https://" + get("webAPI") + "allpurpose/rsc/freelist";

        authRequired = true;
        sonyAuthDeviceInfo = SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpQueryParams;
        if ((sonyAuthHttpHeaders != null) && (!sonyAuthHttpHeaders.isEmpty())) {
          http_headers = new HashMap(sonyAuthHttpHeaders);
        }

        break;
      default:
        // An unknown module number sets SystemError with -1 codes and sends nothing.
        setState(WebApiConstants.Notices.SystemError, -1, -1);
        return null;
      }

      // For example, sysId "X" on the notes module with empty query gives
      // ".../notes/X?ipr=0&ridx=0".
      if (sysId.length() > 0) {
        http_url = http_url + "/" + sysId;
      }

      if (query.length() > 0) {
        // Joins with "?" unless the URL already contains one.
        http_url = http_url + (http_url.indexOf("?") >= 0 ? "&" : "?") + query;
      }

      // Re-applies query-parameter device info for modules 9, 10, 12, 13 and 14. Module 11 keeps
      // the header placement.
      if ((syncModuleType == 9) || (syncModuleType == 12) || (syncModuleType == 10) || (syncModuleType == 13) || (syncModuleType == 14))
      {
        sonyAuthDeviceInfo = SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpQueryParams;
      }

      HTTPRequest http_request = createSignedHttpRequest(http_method, http_url, http_queryParams, http_headers, reqBody, authRequired, sonyAuthDeviceInfo);

      LogAdapter.verbose("ReaderStoreWebApiBase", " http_request:\n" + http_request.toString());

      HTTPResponse http_response = null;
      try {
        // Transport failures record the exception's notice and code with httpCode 0, and the
        // method returns null.
        http_response = executeRequest(http_request);
      } catch (SonyWebApiException e) {
        LogAdapter.error("ReaderStoreWebApiBase", "syncData: caught SonyWebApiException: ", e);
        setState(e.getNotice(), 0, e.getErrorCode());
        return null;
      }

      int http_StatusCode = http_response.getStatusCode();
      LogAdapter.verbose("ReaderStoreWebApiBase", "http_response.getStatusCode() : " + http_StatusCode);
      // On 200 the body is logged, decoded with the platform default charset over the reported
      // length, and the response is returned.
      if (http_StatusCode == 200) {
        byte[] http_response_content = http_response.getContent();
        int http_response_content_length = http_response.getContentLength();
        if (http_response_content != null) {
          LogAdapter.debug("ReaderStoreWebApiBase", "http_response.getContent() (may not output whole content):\n" + new String(http_response_content, 0, http_response_content_length));
        }

        return http_response;
      }if (http_StatusCode == 302) {
        setState(WebApiConstants.Notices.StoreDown, http_StatusCode, http_StatusCode);
        return null;
      }if ((http_StatusCode < 400) || (http_StatusCode > 599)) {
        return http_response;
      }
      // 503 maps to StoreDown without reading the body.
      if (http_StatusCode == 503) {
        setState(WebApiConstants.Notices.StoreDown, http_StatusCode, http_StatusCode);
        return null;
      }

      byte[] http_response_content = http_response.getContent();
      int http_response_content_length = http_response.getContentLength();
      // With an empty error body, 500 gives SystemError and any other 4xx/5xx gives UnknownError,
      // both with the HTTP status as statusCode.
      if ((http_response_content == null) || (http_response_content_length == 0)) {
        switch (http_StatusCode) {
        case 500:
          setState(WebApiConstants.Notices.SystemError, http_StatusCode, http_StatusCode);
          return null;
        default:
          setState(WebApiConstants.Notices.UnknownError, http_StatusCode, http_StatusCode);

          return null;
        }
      }
      String error_response = null;
      int error_code = 0;
      try {
        error_response = new String(http_response_content, 0, http_response_content_length);
        LogAdapter.error("ReaderStoreWebApiBase", "syncData: service reported error, returned data:\n" + error_response);
      } catch (Exception e) {
        LogAdapter.error("ReaderStoreWebApiBase", "syncData: caught exception: ", e);
      }
      // Modules 9 to 14 reply in JSON, and the code is read from errors[0].errorCode. A JSON
      // failure leaves error_code at 0, which ends as ExpectedCodes with statusCode 0. A
      // non-numeric code throws NumberFormatException, which the outer handler turns into
      // SystemError.
      if ((syncModuleType == 9) || (syncModuleType == 10) || (syncModuleType == 11) || (syncModuleType == 12) || (syncModuleType == 13) || (syncModuleType == 14))
      {
        try {
          JSONObject jsonResponse = new JSONObject(new String(http_response_content));
          String val = jsonResponse.getJSONArray("errors").getJSONObject(0).getString("errorCode");

          error_code = Integer.parseInt(val);
          LogAdapter.error("ReaderStoreWebApiBase", "syncData: error - errorCode=" + val + ", message=" + jsonResponse.getJSONArray("errors").getJSONObject(0).getString("message"));
        }
        catch (JSONException e) {
          if (!TextUtils.isEmpty(error_response)) {
            LogAdapter.error("ReaderStoreWebApiBase", "syncData: error_response:" + error_response);
          }

        }

      }
      else
      {
        // Other modules parse the XML body for the error code attribute. If parsing fails, the raw
        // text is searched for known codes instead.
        Ssx ssx = SsxFactory.createSsx();
        try
        {
          error_code = ssx.parse(http_response_content, 0, http_response_content_length).getInt("cor:error@code");
        } catch (Exception e) {
          if (!TextUtils.isEmpty(error_response)) {
            LogAdapter.error("ReaderStoreWebApiBase", "syncData: error_response:" + error_response);
            // The order of the substring checks decides the result: a body containing both -20003
            // and 40803 yields ClockError. The recorded statusCode is fixed per group (-20004,
            // -20011 or -40803), whichever code matched.
            if ((error_response.contains("-20004")) || (error_response.contains("-20003")))
            {
              LogAdapter.error("ReaderStoreWebApiBase", "setting the clock error");
              setState(WebApiConstants.Notices.ClockError, http_StatusCode, -20004);
              return null;
            }if ((error_response.contains("-20007")) || (error_response.contains("-20010")) 
              || (error_response.contains("-20011"))) {
              setState(WebApiConstants.Notices.NeedAuthToken, http_StatusCode, -20011);
              return null;
            }if (error_response.contains("40803")) {
              setState(WebApiConstants.Notices.BookExpired, http_StatusCode, -40803);
              return null;
            }

            // A non-empty body with no known code gives UnknownError with the HTTP status. If the
            // body text could not be built, control falls through with error_code 0.
            setState(WebApiConstants.Notices.UnknownError, http_StatusCode, http_StatusCode);
            return null;
          }
        }
      }

      // Parsed codes map to notices and keep the actual code as statusCode. For example, -20010
      // gives NeedAuthToken with statusCode -20010, and any unlisted code, including 0, gives
      // ExpectedCodes.
      if (error_code == -40803) {
        setState(WebApiConstants.Notices.BookExpired, http_StatusCode, -40803);
      } else if ((error_code == -20007) || (error_code == -20011) 
        || (error_code == -20010)) {
        setState(WebApiConstants.Notices.NeedAuthToken, http_StatusCode, error_code);
      } else if ((error_code == -20004) || (error_code == -20003)) {
        LogAdapter.error("ReaderStoreWebApiBase", "setting the clock error");
        setState(WebApiConstants.Notices.ClockError, http_StatusCode, error_code);
      } else {
        setState(WebApiConstants.Notices.ExpectedCodes, http_StatusCode, error_code);
      }

      // Every 4xx/5xx path ends in null; callers read the outcome from the state getters.
      return null;
    } catch (Exception e) {
      // Any unexpected exception, such as a null helper after forget(), is logged and recorded as
      // SystemError with -1 codes.
      ErrorLogUtil.logException(e, new StringBuilder().append("syncData exception: "), "ReaderStoreWebApiBase");
      setState(WebApiConstants.Notices.SystemError, -1, -1);
    }return null;
  }
}
