/*
 * Runs device activation and deactivation against the store's web API. activateDevice checks the
 * stored connectivity flag, signs in through authenticateUser (which saves the returned tokens),
 * then posts an association request through callClientActivation. The service status in the reply
 * picks the next step: success, a request for credentials, a reset after a disassociation, or a
 * request to the bound reader service that is followed by a second association post with the skip
 * flag. deauthorizeDevice disassociates over HTTP first and asks the reader service to deauthorize
 * only if that succeeds. All methods share state through the get/put/getSecured/putSecured/delete
 * store and report through setState/setErrorState, which callers read after a false return.
 */
package com.draratro.drbd.reader.webapi;

import android.text.TextUtils;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.http.HTTPRequest;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.webapi.SonyAuth;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;
import com.draratro.drbd.reader.util.ReaderWebApiUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

/**
 * Fills in the activation hooks of ReaderStoreWebApiBase. Every path here returns a plain boolean
 * and leaves the details in the notice state.
 */
public class ReaderStoreWebApiAcs4 extends ReaderStoreWebApiBase
{
    /**
     * Log tag taken from the simple class name.
     */
    private final static String logTag = ReaderStoreWebApiAcs4.class.getSimpleName();

    /**
     * Counts calls to callClientActivation on this instance, and the nested re-post counts as
     * well. Calls one to three go ahead; the fourth and later fail at once.
     */
    protected int attemptCount = 0;
    
    @Override
    protected boolean activateDevice()
    {
        // Holds false until the sign-in and association steps below succeed.
        boolean results = false;
        
        // The flag comes from the stored "connectedToNetwork" value and defaults to false, so a
        // missing key counts as offline.
        if (getBoolean("connectedToNetwork", Boolean.FALSE) == false) {

            LogAdapter.verbose(logTag, "callClientActivationApi() error end");
            setErrorState(WebApiConstants.Notices.NoInternet, -1, -1, WebApiConstants.Errors.NotConnectedToTheInternet, "Not connected to network");
            return false;
        }

        // Sign-in must run before association because it stores accessToken, accessSecret and the
        // legacy token. When it fails, the notice state it set stays in place.
        results = authenticateUser();
        if (results == false) {
            LogAdapter.error(logTag, "callClientActivationApi: callAuthApi failed");
            LogAdapter.verbose(logTag, "callClientActivationApi() error end");
            return results;
        }
        
        // Passing false selects the plain clientAssociation path rather than the skip-association
        // one.
        results = callClientActivation(false);
        return results;
    }

    @Override
    protected boolean isActivationRequired()
    {
        // Always reports that activation is required.
        return true;
    }

    /**
     * Posts the association request, then maps the service status code to notice state and
     * follow-up actions. Returns true for code -50500. It also returns true when a -50510 or
     * -50506 authorization succeeds, whatever the nested re-post then reports.
     */
    @Override
    protected boolean callClientActivation(boolean isFlagReq)
    {
    	LogAdapter.verbose(logTag, "callClientActivationApi() begins: isFlagReq: "+isFlagReq);

        // Resets the notice to AllGood so a call that reaches no later setState does not report an
        // error left over from an earlier call.
        setState(WebApiConstants.Notices.AllGood, 0, 0);
        boolean results = false;

        // Every credential is read with a "" default.
        String userName = getSecured("eBSUserName", "");
        String password = getSecured("eBSPassword", "");
        
        String adobeUserName = getSecured("adobeUserName", "");
        String adobePassword = getSecured("adobePassword", "");
        String adobeGUID = get("adobeGUID", "");
        
        String xml_str = "";
        
        // Example: with attemptCount at 3, this call makes it 4 and fails with SignInUnsuccessful,
        // keeping the current notice and status code.
        attemptCount++;
        if (attemptCount > 3) {
            setErrorState(getNotices(), -1,
                    getStatusCode(), WebApiConstants.Errors.SignInUnsuccessful, "UnKnown Error");
            results = false;
        	LogAdapter.verbose(logTag, "callClientActivationApi() error end");
            return results;

        } else if (getBoolean("connectedToNetwork", Boolean.FALSE) == false) {
        	LogAdapter.verbose(logTag, "callClientActivationApi() error end");
            setErrorState(WebApiConstants.Notices.NoInternet, -1, -1, WebApiConstants.Errors.NotConnectedToTheInternet, "Not connected to network.");
            results = false;
            return results;
        }

        try {

            // * Create the HTTP Content
        	
        	// * Ensure that we aren't sending any nulls 
        	if(TextUtils.isEmpty(userName))
        	{
        		// Reads the same key a second time. The blocks below then turn any null into "",
        		// so the length checks further on never see null.
        		userName = getSecured("eBSUserName", "");
        	}
        	if(TextUtils.isEmpty(password))
        	{
        		password = getSecured("eBSPassword", "");
        	}
        	
            // * Ensure that we aren't sending any nulls 
        	if(TextUtils.isEmpty(adobeUserName))
        	{
        		adobeUserName = getSecured("adobeUserName", "");
        	}
        	if(TextUtils.isEmpty(adobePassword))
        	{
        		adobePassword = getSecured("adobePassword", "");
        	}
        	
        	// TextUtils.isEmpty is true for both null and "", so after these four checks every
        	// credential string is non-null.
        	if(TextUtils.isEmpty(userName))
        	{
        		userName ="";
        	}
        	
        	if(TextUtils.isEmpty(password))
        	{
        		password = "";
        	}
        	
        	if(TextUtils.isEmpty(adobeUserName))
        	{
        		adobeUserName = "";
        	}

        	if(TextUtils.isEmpty(adobePassword))
        	{
        		adobePassword = "";
        	}
        	
        	LogAdapter.verbose(logTag, "callClientActivationApi() adobeGUID: "+adobeGUID);
            
        	// 1024 is only the builder's starting capacity; it grows if the content is longer.
        	StringBuilder xmlsb = new StringBuilder(1024); 

        	// The adobeCredentials wrapper is always written, even when all three of its children
        	// are left out.
        	xmlsb.append("<?xml version='1.0' encoding='UTF-8'?>");
        	xmlsb.append("<associationRequest xmlns='http://api.readerstore.draratro.com/api/ns/v1/userInfo'>");

        	xmlsb.append("<adobeCredentials>");
        	// Each child element is written only when its value is non-empty. Only the password
        	// goes through escapeXmlDataAsCDATA.
        	if(adobeUserName.length()>0)
        	{
        		xmlsb.append("<user>").append(adobeUserName).append("</user>");
        	}
        	if(adobePassword.length()>0)
        	{
        		xmlsb.append("<password>").append(ReaderWebApiUtil.escapeXmlDataAsCDATA(adobePassword)).append("</password>");
        	}
        	if(adobeGUID.length()>0)
        	{
        		xmlsb.append("<guid>").append(adobeGUID).append("</guid>");
        	}
        	xmlsb.append("</adobeCredentials>");

        	// The store block is written only when both values are non-empty. Example: a user name
        	// with an empty password drops the whole block.
        	if((userName.length()>0) &&(password.length()>0))
        	{
        		xmlsb.append("<ebookstoreCredentials>");
        		xmlsb.append("<user>").append(userName).append("</user>");
        		xmlsb.append("<password>").append(ReaderWebApiUtil.escapeXmlDataAsCDATA(password)).append("</password>");
        		xmlsb.append("</ebookstoreCredentials>");
        	}
    		xmlsb.append("</associationRequest>");

    		xml_str = xmlsb.toString();

        	HTTPRequest http_request;

            final String api_method = "POST";

            // The true flag adds action=skipAssociation. It is used by the nested re-post after a
            // successful authorization in the -50510 and -50506 cases.
            if (isFlagReq) {
                final String api_path_b = "clientAssociation?action=skipAssociation";
                final String api_uri_b = "https://" + get("webAPI") + api_path_b;
                http_request = createHttpRequest(api_method, api_uri_b, null, null, null, xml_str, true,
                        SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpHeaders);
            	LogAdapter.verbose(logTag, "createHttpRequest: return HTTPRequest.toString(): " + http_request.toString());
            } else {
                final String api_path_b = "clientAssociation";
                final String api_uri_b = "https://" + get("webAPI") + api_path_b;
                http_request = createHttpRequest(api_method, api_uri_b, null, null, null, xml_str, true,
                        SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpHeaders);
            	LogAdapter.verbose(logTag, "createHttpRequest: return HTTPRequest.toString(): " + http_request.toString());
            }

            HTTPResponse http_response = null;
            try {
            	// A failed send ends the call here. The notice and error code come from the
            	// exception, and the response is never parsed.
            	http_response = sendHttpRequest(http_request);
    		} catch(SonyWebApiException e) {
    			LogAdapter.error(logTag, "callClientActivationApi: caught exception: ", e);
                setState(e.getNotice(), 0, e.getErrorCode());
    			return false;
    		}

            //* Parse the response from the server

            int httpStatusCode = http_response.getStatusCode();
            byte[] httpRespContent = http_response.getContent();
            int httpRespContentLen = http_response.getContentLength();

            Ssx ssx = SsxFactory.createSsx();
            // The whole body is parsed here. Parse failures are handled by the ParseException
            // catch at the bottom, not by the status lookup.
            Ssx.Xml xml = ssx.parse(httpRespContent, 0, httpRespContentLen, null);

            int statusCode = 0;
            String error_response = null;
            
            // The raw body text is kept for substring matching. If decoding fails, error_response
            // stays null and the fallback is skipped.
            try { error_response = new String(httpRespContent, 0, httpRespContentLen); } catch (Exception ex) {}
            
            try {
				// If the usr:status@code attribute is missing or not an integer, the catch scans
				// the raw text instead. Example: a body containing "-20003" returns ClockError but
				// records -20004. A body with no known code leaves statusCode at 0, which reaches
				// the default case.
				statusCode = xml.getInt("usr:status@code");
            } catch (Exception e) {
            	if(!TextUtils.isEmpty(error_response))
            	{
                    LogAdapter.error(logTag, "callAuthApi: error_response:" + error_response);
                    if ((error_response.contains("-20004")) || (error_response.contains("-20003"))) {
                    	LogAdapter.error(logTag, "callAuthApi: setting the clock error");
                        setState(WebApiConstants.Notices.ClockError, httpStatusCode, -20004);
                        results = false;
                        return results;
                    } else if (error_response.contains("-20011")) {
                        setState(WebApiConstants.Notices.NeedAuthToken, httpStatusCode, -20011);
                        results = false;
                        return results;
                    } else if (error_response.contains("-20504")) {
                        setState(WebApiConstants.Notices.AccountLocked, httpStatusCode, -20504);
                        results = false;
                        return results;
                    }
            	}
			}
			
            // The status text is used as the message in the error states below.
            String statusStr = xml.get("usr:status");
            
            // A guid in the reply replaces the stored one. Otherwise the value sent is written
            // back, so the local adobeGUID holds whatever put returns in both branches.
            String val = xml.get("usr:adobeCredentials/usr:guid");
            if (!TextUtils.isEmpty(val)) {
                adobeGUID = put("adobeGUID", val);
            } else {
            	adobeGUID = put("adobeGUID", adobeGUID);  // * put the same data back
            }
            
            // Credentials under activationCredentials overwrite the secured adobe keys. When none
            // come back, the values sent are stored again, so a key that was missing before ends
            // up stored as "".
            val = xml.get("usr:activationCredentials/usr:user");
            if (!TextUtils.isEmpty(val)) {
                putSecured("adobeUserName", val);
            } else {
            	putSecured("adobeUserName", adobeUserName);  // * put the same data back
            }

            val = xml.get("usr:activationCredentials/usr:password");
            if (!TextUtils.isEmpty(val)) {
                putSecured("adobePassword", val);
            } else {
            	putSecured("adobePassword", adobePassword);  // * put the same data back
            }

            
            LogAdapter.verbose(logTag, "Status: " + statusCode);

            switch (statusCode) {
                // This is the only case that sets true straight away.
                case -50500: {
                	results = true;

                	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.AllGood);
                    setState(WebApiConstants.Notices.AllGood, 200, statusCode);
                    break;
                }
                case -50501: {
                	results = false;

                	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.DeviceAssociatedToAnotherUser);
                    setState(WebApiConstants.Notices.DeviceAssociatedToAnotherUser, 200, statusCode);
                    break;
                }
                case -50502: {
                	results = false;

                	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.Suspended);
                    setErrorState(WebApiConstants.Notices.Suspended, 200, statusCode, WebApiConstants.Errors.ClientHasBeenSuspended, statusStr);
                    break;
                }
                case -50508: {
                	results = false;
                	
                	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.NeedIdPw);
                    setState(WebApiConstants.Notices.NeedIdPw, 200, statusCode);
                	break;
                }
                // results stays false, so this case fails with GeneralSystemFailure and the status
                // text.
                case -50509: {
                    setErrorState(WebApiConstants.Notices.SystemError, 200, statusCode, WebApiConstants.Errors.GeneralSystemFailure, statusStr);
                    break;
                }
                // Disassociates first. Only if that succeeds does it ask the reader service to
                // deauthorize, drop the stored name and tokens, and reset activation. The call
                // returns false on every path here.
                case -50503: {
                	LogAdapter.verbose(logTag, "statusCode: " + statusCode + ", notice: " + WebApiConstants.Notices.MarkedAsLost);
                	if(disassociateDevice())
                	{
                		HashMap estat = adobeDeauthorize(null);
                		// A null reply sets MarkedAsLost. A non-null reply sets no notice here, so
                		// the notice stays at the DisassociationSucceeded value that
                		// disassociateDevice set.
                		if(estat == null)
                		{
                            LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.MarkedAsLost);
                            setState(WebApiConstants.Notices.MarkedAsLost, 200, statusCode);
                		}
                		else
                		{
                    		// The reply must hold a Boolean under "Result"; the cast and unboxing
                    		// need it. Whatever value it holds, results is forced back to false
                    		// below.
                    		results = ((Boolean)estat.get("Result"));
                    		WebApiConstants.Errors errors = (WebApiConstants.Errors)estat.get("Error");

                    		if(!results)
                    		{
                                LogAdapter.error(logTag, "Couldn't deauthorize at MarkedAsLost!");
                    		}
                		}
                		
                        // These deletes run only on the disassociated branch, and always before
                        // resetActivationState.
                        delete("First Name");
                        delete("Last Name");
                        delete("accessToken");
                        delete(WebApiConstants.Keys.Legacy);
                        resetActivationState();
                    }
                	else 
                	{
                        LogAdapter.error(logTag, "Couldn't disassociate at MarkedAsLost!");
                	}
                	
                	results = false;
                	break;
                }
				// All three codes drop the stored guid and ask for adobe credentials, and the call
				// returns false.
				case -50507:
				case -50505:
				case -50504:
				{
					delete("adobeGUID");
					
                	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.NeedAdobeIdPw);
					setState(WebApiConstants.Notices.NeedAdobeIdPw, 200, statusCode);
					break;
				}

                case -50510: {
                    // Service request 1 runs with credentials built from the store, because null
                    // is passed.
                    HashMap estat = adobeAuthorize(null);

                    // A null reply means the service gave no result. Activation is reset and the
                    // call ends with UnknownError.
                    if (estat == null) {
                        resetActivationState();
                        setState(WebApiConstants.Notices.UnknownError, 200, statusCode);
                        break;
                    }

                    results = ((Boolean)estat.get("Result")).booleanValue();
                    WebApiConstants.Errors errors = (WebApiConstants.Errors)estat.get("Error");

                    String adobeGuid = null;

                    // A guid from the service is stored before the re-post, so the nested call
                    // reads it through get("adobeGUID") and sends it.
                    try {
                    	adobeGuid = (String)estat.get("adobeGUID");
                    } catch (Exception ex) { }

                    if(!TextUtils.isEmpty(adobeGuid))
                    {
                    	put("adobeGUID", adobeGuid);
                    }
                    
                    // On success the call posts again with the skip flag. The nested call uses one
                    // more attempt, sets its own notice state, and its return value is not used
                    // here.
                    if (results) {
                        callClientActivation(true);
                    } else {
                        String error_string = "";
                        int error_code = -1;

                        // Both reads share one try. If "ErrorCode" is missing, the unboxing
                        // throws, error_code stays -1 and the string read first is kept.
                        try {
                            error_string = (String) estat.get("ErrorString");
                            error_code = ((Integer) (estat.get("ErrorCode"))).intValue();
                        } catch (Exception ex) { }

                        // Order matters. Example: "E_INTERNAL_ERROR" with code -1185 gives
                        // AuthFailed, while the same prefix with any other code falls to
                        // SystemError in the next branch.
                        if (!TextUtils.isEmpty(error_string)) {
                            if (error_string.startsWith("E_SERVER_RESPONSE") || error_string.startsWith("E_BAD_STREAM")) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.NoInternet);
                                resetActivationState();
                                setState(WebApiConstants.Notices.NoInternet, 200, error_code);
                            } else if (error_string.startsWith("E_INTERNAL_ERROR") && (error_code == -1185)) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.AuthFailed);
                                resetActivationState();
                                setState(WebApiConstants.Notices.AuthFailed, 200, error_code);
                            } else if (error_string.startsWith("E_AUTH_BAD_DEVICE_KEY") ||
                                       error_string.startsWith("E_INTERNAL_ERROR") ||
                                       error_string.startsWith("E_INCOMPATIBLE_ACTIVATION") ) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.SystemError);
                                resetActivationState();
                                setState(WebApiConstants.Notices.SystemError, 200, error_code);
                            } else if (errors == WebApiConstants.Errors.TooManyActivations) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.TooManyActivations);
                                resetActivationState();
                                setState(WebApiConstants.Notices.TooManyActivations, 200, error_code);
                            } else if (errors == WebApiConstants.Errors.NotConnectedToTheInternet) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.NoInternet);
                                resetActivationState();
                                setState(WebApiConstants.Notices.NoInternet, 200, error_code);
                            } else { // * Unknown result
                                resetActivationState();
                                setErrorState(WebApiConstants.Notices.UnknownError, 200, error_code, WebApiConstants.Errors.OtherAdobeError, error_string);
                            }
                        } else { 
                            // With no error string, activation is reset once and the outcome
                            // depends only on the Errors value.
                            resetActivationState();

                            if (errors == WebApiConstants.Errors.TooManyActivations) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.TooManyActivations);
                                setState(WebApiConstants.Notices.TooManyActivations, 200, error_code);
                            } else if (errors == WebApiConstants.Errors.NotConnectedToTheInternet) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.NoInternet);
                                setState(WebApiConstants.Notices.NoInternet, 200, error_code);
                            } else {
                                setErrorState(WebApiConstants.Notices.UnknownError, 200, error_code, WebApiConstants.Errors.OtherAdobeError, error_string);
                            }
                        }
                    }

                    break;
                }

                case -50506: {
                    // This return value is ignored. Deauthorization and the new authorization run
                    // whether disassociation worked or not.
                    disassociateDevice();
                    HashMap estat = adobeDeauthorize(null);

                    if (estat == null) {
                        resetActivationState();
                        setState(WebApiConstants.Notices.UnknownError, 200, statusCode);
                        break;
                    }

                    results = ((Boolean)estat.get("Result")).booleanValue();
                    WebApiConstants.Errors errors = (WebApiConstants.Errors)estat.get("Error");

                    // A failed deauthorization is only logged; the flow goes on to authorize
                    // again.
                    if (!results) {
                        LogAdapter.error(logTag, "Couldn't deauthorize at Deactivate and reactivate!");
                    }

                    // The estat variable is reused. From here on, the handling matches the -50510
                    // case line for line.
                    estat = adobeAuthorize(null);

                    if (estat == null) {
                        resetActivationState();
                        setState(WebApiConstants.Notices.UnknownError, 200, statusCode);
                        break;
                    }

                    results = ((Boolean)estat.get("Result")).booleanValue();
                    errors = (WebApiConstants.Errors)estat.get("Error");

                    String adobeGuid = null;

                    try {
                    	adobeGuid = (String)estat.get("adobeGUID");
                    } catch (Exception ex) { }

                    if(!TextUtils.isEmpty(adobeGuid))
                    {
                    	put("adobeGUID", adobeGuid);
                    }
                    
                    if (results) {
                        callClientActivation(true);
                    } else {
                        String error_string = "";
                        int error_code = -1;

                        try {
                            error_string = (String) estat.get("ErrorString");
                            error_code = ((Integer) (estat.get("ErrorCode"))).intValue();
                        } catch (Exception ex) { }

                        if (!TextUtils.isEmpty(error_string)) {
                            if (error_string.startsWith("E_SERVER_RESPONSE") || error_string.startsWith("E_BAD_STREAM")) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.NoInternet);
                                resetActivationState();
                                setState(WebApiConstants.Notices.NoInternet, 200, error_code);
                            } else if (error_string.startsWith("E_INTERNAL_ERROR") && (error_code == -1185)) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.AuthFailed);
                                resetActivationState();
                                setState(WebApiConstants.Notices.AuthFailed, 200, error_code);
                            } else if (error_string.startsWith("E_AUTH_BAD_DEVICE_KEY") ||
                                       error_string.startsWith("E_INTERNAL_ERROR") ||
                                       error_string.startsWith("E_INCOMPATIBLE_ACTIVATION") ) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.SystemError);
                                resetActivationState();
                                setState(WebApiConstants.Notices.SystemError, 200, error_code);
                            } else if (errors == WebApiConstants.Errors.TooManyActivations) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.TooManyActivations);
                                resetActivationState();
                                setState(WebApiConstants.Notices.TooManyActivations, 200, error_code);
                            } else if (errors == WebApiConstants.Errors.NotConnectedToTheInternet) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.NoInternet);
                                resetActivationState();
                                setState(WebApiConstants.Notices.NoInternet, 200, error_code);
                            } else { // * Unknown result
                                resetActivationState();
                                setErrorState(WebApiConstants.Notices.UnknownError, 200, error_code, WebApiConstants.Errors.OtherAdobeError, error_string);
                            }
                        } else { 
                            resetActivationState();

                            if (errors == WebApiConstants.Errors.TooManyActivations) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.TooManyActivations);
                                setState(WebApiConstants.Notices.TooManyActivations, 200, error_code);
                            } else if (errors == WebApiConstants.Errors.NotConnectedToTheInternet) {
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.NoInternet);
                                setState(WebApiConstants.Notices.NoInternet, 200, error_code);
                            } else {
                                setErrorState(WebApiConstants.Notices.UnknownError, 200, error_code, WebApiConstants.Errors.OtherAdobeError, error_string);
                            }
                        }
                    }

                    break;
                }
                // These codes return at once with the HTTP status rather than 200 and skip the
                // final log line.
                case -20011: {
                	LogAdapter.error(logTag, "callAuthApi: setting the token expired");
                    setState(WebApiConstants.Notices.NeedAuthToken, httpStatusCode, statusCode);
                    return false;
                }
                case -20004: // Fallthrough to the next case statement
                case -20003: {
                	LogAdapter.error(logTag, "callAuthApi: setting the clock error");
                    setState(WebApiConstants.Notices.ClockError, httpStatusCode, statusCode);
                    return false;
                }
                case -20504: {
                	LogAdapter.error(logTag, "callAuthApi: setting the account locked");
                    setState(WebApiConstants.Notices.AccountLocked, httpStatusCode, statusCode);
                    return false;
                }
                // This case also catches statusCode 0, when no code could be read. Anything
                // unlisted is reported as NoInternet with the status text as its message.
                default: {	
                    setErrorState(WebApiConstants.Notices.NoInternet, 200,
                            statusCode, WebApiConstants.Errors.NotConnectedToTheInternet, statusStr);
                }
            }
        } catch (IOException e) {
            // Both exceptions are only logged. The call returns false, and the notice is whatever
            // was last set, which is AllGood if nothing after the reset ran.
            LogAdapter.error(logTag, "Caught Exception: " + e.toString(), e);
        } catch (ParseException e) {
            LogAdapter.error(logTag, "Caught Exception: " + e.toString(), e);
        }
        
        LogAdapter.verbose(logTag, "callClientActivationApi() " + (results==true?"OK":"Failure"));

        return results;
    }

    /**
     * Signs in with the stored store credentials and saves the returned tokens. Returns true only
     * when an HTTP status outside 400–599 carries XML that parses; for any other outcome it sets a
     * notice and returns false, except that a null request sets none.
     */
    protected boolean authenticateUser() {
    	
        LogAdapter.verbose(logTag, "callAuthApi");
		boolean result = true;
		
        // The one-argument getSecured may return null, which is why both null and empty are
        // tested.
        String userName = getSecured("eBSUserName");
        String password = getSecured("eBSPassword");
        if (userName == null || userName.length() < 1 || password == null || password.length() < 1) {
        	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.NeedIdPw);
            setState(WebApiConstants.Notices.NeedIdPw, 0, 0);
            result = false;
        } else { // * Create the HTTP Content
        	
            // Only the password is escaped; the user name is put into the XML as given.
            String content_template = "<?xml version='1.0' encoding='UTF-8'?><authenticationRequest xmlns=\"http://api.readerstore.draratro.com/api/ns/v1/userInfo\"><user>"
                + userName
                + "</user><password>"
                + ReaderWebApiUtil.escapeXmlDataAsCDATA(password)
                + "</password></authenticationRequest>";

            final String api_method = "POST";
            // This segment starts with "&", so it must come after a path that already has a query.
            final String token_uri = "&isTokenPerm=true";
            final String api_path = "authenticateUser?legacyToken=true" + token_uri;
            final String api_uri = "https://" + get("webAPI") + api_path;

            // The seventh argument is false here, while the association and disassociation
            // requests pass true.
            HTTPRequest http_request = createHttpRequest(api_method,
                    api_uri, null, null, null, content_template, false,
                    SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpHeaders);

        	LogAdapter.verbose(logTag, "createHttpRequest: return HTTPRequest"
        			+ (http_request==null?"==null":".toString(): " + http_request.toString()));
            // A null request fails without setting a notice.
            if (http_request == null) {
                result = false;
            } else {
                HTTPResponse http_response = null;
                try {
                	http_response = sendHttpRequest(http_request);
        		} catch(SonyWebApiException e) {
        			LogAdapter.error(logTag, "callAuthApi: caught exception: ", e);
                    setState(e.getNotice(), 0, e.getErrorCode());
        			return false;
        		}

                // * Parse the response from the server
                Ssx ssx = SsxFactory.createSsx();

                int statusCode = 0;
                byte[] httpRespContent = http_response.getContent();
                int httpRespContentLen = http_response.getContentLength();
                int httpStatusCode = http_response.getStatusCode();

                // Both bounds are inclusive, so 400 through 599 count as errors.
                if ((httpStatusCode >= 400) && (httpStatusCode <= 599)) { // error occurred
                    String error_response = null;

					try {
						error_response = new String(httpRespContent, 0, httpRespContentLen);
	                    LogAdapter.error(logTag, "callAuthApi: service reported error, returned data:" + error_response);
					} catch(Exception e) {
						LogAdapter.error(logTag, "callAuthApi: caught exception: ", e);
					}
					
                    try {
                        // Error bodies carry the code in cor:error@code, not in the
                        // usr:status@code that the association reply uses.
                        Ssx.Xml xml = ssx.parse(httpRespContent, 0, httpRespContentLen, "");

                        String attribute_name = "cor:error@code";
                        statusCode = xml.getInt(attribute_name);

					} catch(Exception e) {
						LogAdapter.error(logTag, "callAuthApi: error parsing service error code:" + e.toString());

	                    // Unlike the association path, this fallback has no -20504 match. A
	                    // locked-account code in a body that cannot be parsed is handled by the
	                    // HTTP status switch instead.
	                    if(!TextUtils.isEmpty(error_response))
	                    {
	                        LogAdapter.error(logTag, "callAuthApi: error_response:" + error_response);
	                        if ((error_response.contains("-20004")) || (error_response.contains("-20003"))) {
	                        	LogAdapter.error(logTag, "callAuthApi: setting the clock error");
	                            setState(WebApiConstants.Notices.ClockError, httpStatusCode, -20004);
	                            result = false;
	                            return result;
	                        } else if (error_response.contains("-20011")) {
	                            setState(WebApiConstants.Notices.NeedAuthToken, httpStatusCode, -20011);
	                            result = false;
	                            return result;
	                        }
	                    }
						
					}
                    
                    // statusCode is 0 when nothing was parsed, and that goes to the default
                    // branch.
                    switch (statusCode) {
                    case -20011:
                        setState(WebApiConstants.Notices.NeedAuthToken, httpStatusCode,
                                -20011);
                        result = false;
                        break;
                    case -20004: // falls through
                    case -20003:
                    	LogAdapter.error(logTag, "callAuthApi: setting the clock error(2)");
                        setState(WebApiConstants.Notices.ClockError, httpStatusCode, statusCode);
                        result = false;
                        break;
                    case -20504:
                    	LogAdapter.error(logTag, "callAuthApi: setting account locked with error " + statusCode);
                        setState(WebApiConstants.Notices.AccountLocked, httpStatusCode, statusCode);
                        result = false;
                        break;
                    default:
                    	// * determine best modal state for unexpected results
                    	switch(httpStatusCode) {
                    		case 503: // * store down for maintenance
                              	LogAdapter.verbose(logTag, "newState:"
                               			+ WebApiConstants.Notices.StoreDown
                    					+ ", httpStatusCode:" + httpStatusCode
                    					+ ", service status code:" + statusCode);

                               // Example: a 503 with no readable code records 503 twice; with
                               // service code -1000 it records 503 and -1000.
                               setErrorState(WebApiConstants.Notices.StoreDown, httpStatusCode, (statusCode==0?httpStatusCode:statusCode),
                            		   WebApiConstants.Errors.StoreDownForMaintenance,
                            		   "Store down for maintenance.");
                 				result = false;
                     			break;
                     		case 400:
                     		case 401:
                            	LogAdapter.verbose(logTag, "newState:"
                            			+ WebApiConstants.Notices.NeedIdPw
                 					+ "httpStatusCode:" + httpStatusCode
                 					+ " service status code:" + statusCode);
                	            setErrorState(WebApiConstants.Notices.NeedIdPw, httpStatusCode,
       	                        	statusCode,
       	                        	WebApiConstants.Errors.AuthenticationFailed,
       	                        	"Authentication failed.");
                 	            result = false;
                 	            break;
                     		default:
                        		setState(WebApiConstants.Notices.UnknownError, httpStatusCode, statusCode);

                        		result = false;
                        		break;
                    	}
                    }
                } else { // * no http error
                    try {
                        Ssx.Xml xml = ssx.parse(httpRespContent, 0, httpRespContentLen, "");

                        String data;

                        // The prefixed path is tried first, then the plain one. Whatever comes
                        // back, even null or "", overwrites the stored value.
                        data = xml.get("usr:security/usr:accessToken");
                        if(TextUtils.isEmpty(data))
                        {
                            data = xml.get("security/accessToken");
                        }
                        putSecured("accessToken", data);

                        data = xml.get("usr:security/usr:accessSecret");
                        if(TextUtils.isEmpty(data))
                        {
                            data = xml.get("security/accessSecret");
                        }
                        putSecured("accessSecret", data);

                        data = xml.get("usr:security/usr:legacyToken");
                        if(TextUtils.isEmpty(data))
                        {
                            data = xml.get("security/legacyToken");
                        }
                        putSecured(WebApiConstants.Keys.Legacy, data);
                    } catch(Exception e) {
                        // A failure here can come after some tokens were already stored; those
                        // tokens are not undone.
                        try {
							LogAdapter.error(logTag, "callAuthApi: http error, returned data:" + new String(httpRespContent, 0, httpRespContentLen));
						} catch (Exception ex) {}
                        
                        // Keeps the current notice and status code and only adds the error and
                        // message.
                        setErrorState(getNotices(), -1,
                                getStatusCode(), WebApiConstants.Errors.GeneralSystemFailure, "Xml parse error.");

                        result = false;
                    }
                }
            }
        }

        return result;
    }
    
    @Override
    protected boolean deauthorizeDevice() {
    	// A failed disassociation returns false with its own notice and never contacts the reader
    	// service.
    	boolean results = disassociateDevice();

        if (results) {
        	results = false;
        	
            // Service request 2 runs with null user data.
            HashMap estat = adobeDeauthorize(null);

        	if(estat == null)
        	{
                // activation is reset here and again after the else, so this path resets twice.
                resetActivationState();
                setState(WebApiConstants.Notices.UnknownError, 200, -1);
        	}
        	else
        	{
        		results = ((Boolean)estat.get("Result"));
        		WebApiConstants.Errors errors = (WebApiConstants.Errors)estat.get("Error");
        		
        		if(!results)
        		{
                    String error_string = "";
                    int error_code = -1;

                    try {
                        error_string = (String) estat.get("ErrorString");
                        // Unboxing throws if "ErrorCode" is missing. The catch then leaves
                        // error_code at -1 and keeps any string already read.
                        error_code = ((Integer) (estat.get("ErrorCode")));
                    } catch (Exception ex) { }

                    LogAdapter.error(logTag, "Couldn't adobeDeauthorize at deauthorizeDevice!");

                    setErrorState(WebApiConstants.Notices.UnknownError, 200, error_code, WebApiConstants.Errors.OtherAdobeError, error_string);
        		}
        		else
        		{
        		    setState(WebApiConstants.Notices.AllGood, 200, 0);
        		}
        	}
        	
            // Activation is reset whether deauthorization succeeded or not, once disassociation
            // has worked.
            resetActivationState();
        }

        return results;
    }
    
    /**
     * Posts an empty body to clientDisassociation and maps the reply to notice state. Returns true
     * for a 200 with an empty body, or for an HTTP error whose body holds status -50500 or -40702.
     */
    protected boolean disassociateDevice() {

        boolean results = false;

        if (getBoolean("connectedToNetwork", Boolean.FALSE) == false) {
        	LogAdapter.error(logTag, "Can't disassociate: Not connected to network.");
            setErrorState(WebApiConstants.Notices.NoInternet, -1, 
                    -1, WebApiConstants.Errors.NotConnectedToTheInternet, "Can't disassociate: Not connected to network.");
            return results;
        }

        try {
            final String postData = "";
            
            final String api_method = "POST";
            final String api_path = "clientDisassociation";
            final String api_uri = "https://" + get("webAPI") + api_path;

            HTTPRequest http_request = createHttpRequest(api_method,
                    api_uri, null, null, null, postData, true,
                    SonyAuth.SonyAuthDeviceInfo.IncludeAsHttpHeaders);
        	LogAdapter.verbose(logTag, "createHttpRequest: return HTTPRequest.toString(): " + http_request.toString());
            
            HTTPResponse http_response = null;
            try {
            	http_response = sendHttpRequest(http_request);
    		} catch(SonyWebApiException e) {
    			LogAdapter.error(logTag, "disassociate: caught exception: ", e);
                setState(e.getNotice(), 0, e.getErrorCode());
    			return false;
    		}

            int httpStatusCode = http_response.getStatusCode();
            int httpRespContentLen = http_response.getContentLength();

            // Only 200 with an empty body counts here. Example: a 204 or a 200 with content
            // matches neither branch, so the call returns false and leaves the notice unchanged.
            if ((httpStatusCode == 200) && (httpRespContentLen == 0)) {
            	
            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.DisassociationSucceeded);
                setState(WebApiConstants.Notices.DisassociationSucceeded, 0, 0);
                results = true;
            	
            } else if (httpStatusCode > 299) { // * error codes
            	
                switch (httpStatusCode) {
                case 503:
                    setErrorState(WebApiConstants.Notices.StoreDown, httpStatusCode, httpStatusCode,
                            WebApiConstants.Errors.StoreDownForMaintenance, "Store down for maintenance.");
                    results = false;
                    break;

                default:
                	// An error status with an empty body sets no notice and returns false.
                	if(httpRespContentLen > 0)
                	{
                        byte[] httpRespContent = http_response.getContent();

                        Ssx ssx = SsxFactory.createSsx();
                        Ssx.Xml xml = ssx.parse(httpRespContent, 0, httpRespContentLen, null);

                        int statusCode = 0;
                        String error_response = null;
                        
                        try { error_response = new String(httpRespContent, 0, httpRespContentLen); } catch (Exception ex) {}
                        
                        try {
							// If the code cannot be read, the raw text is scanned; a match sets
							// the notice and returns false, otherwise statusCode stays 0 and
							// reaches the default case.
							statusCode = xml.getInt("usr:status@code");
                        } catch (Exception e) {
                        	if(!TextUtils.isEmpty(error_response))
                        	{
                                LogAdapter.error(logTag, "callAuthApi: error_response:" + error_response);
                                if ((error_response.contains("-20004")) || (error_response.contains("-20003"))) {
                                	LogAdapter.error(logTag, "callAuthApi: setting the clock error");
                                    setState(WebApiConstants.Notices.ClockError, httpStatusCode, -20004);
                                    results = false;
                                    // This break leaves the switch on httpStatusCode, the
                                    // innermost switch here, so the status text and the status
                                    // switch below are skipped.
                                    break;
                                } else if (error_response.contains("-20011")) {
                                    setState(WebApiConstants.Notices.NeedAuthToken, httpStatusCode, -20011);
                                    results = false;
                                    break;
                                }
                        	}
                			
        				}
                        
                        String statusStr = xml.get("usr:status");

                    	LogAdapter.verbose(logTag, "Status: " + statusStr);
                        
                        switch (statusCode) {
                            case -50500:
                            // Either code counts as success even though the HTTP status was an
                            // error.
                            case -40702:  {
                                setState(WebApiConstants.Notices.DisassociationSucceeded, 200, statusCode);
                                results = true;
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.DisassociationSucceeded);
                                break;
                            }
                            
                            // This and the cases below leave results false.
                            case -50511:  {
                                setState(WebApiConstants.Notices.DeviceNotAssociatedToAnyUser, 200, statusCode);
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.DeviceNotAssociatedToAnyUser);
                                break;
                            }
                            case -50501:  {
                                setState(WebApiConstants.Notices.DeviceAssociatedToAnotherUser, 200, statusCode);
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.DeviceAssociatedToAnotherUser);
                                break;
                            }

                            case -20004: 
                                // Fall Through
                            case -20003:
                                setState(WebApiConstants.Notices.ClockError, 200, statusCode);
                            	LogAdapter.verbose(logTag, "newState:" + WebApiConstants.Notices.ClockError);
                                break;
                            // This branch also takes statusCode 0.
                            default: {
                                setErrorState(WebApiConstants.Notices.SystemError, 200,
                                        statusCode, WebApiConstants.Errors.GeneralSystemFailure, statusStr);
                                break;
                            }
                        }
                	}	
                	break;
                }
            }
        } catch (IOException e) {
            LogAdapter.error(logTag, "Caught Exception: " + e.toString(), e);
            // A transport or parse failure is reported as NoInternet with -1 codes.
            setState(WebApiConstants.Notices.NoInternet, -1, -1);
        } catch (ParseException e) {
            LogAdapter.error(logTag, "Caught Exception: " + e.toString(), e);
            setState(WebApiConstants.Notices.NoInternet, -1, -1);
        }

        return results;
    }

    /**
     * @param user_data hash containing adobeUserName and adobePassword;
     * null if you don't have those yet
     * @return result of adobe auth
     */
    private HashMap adobeAuthorize(HashMap user_data)
    {
    	// With null user_data, it builds the map from the plain get store, with no secured read.
    	// Each empty adobe value falls back to its eBS key by itself. Example: an empty
    	// adobeUserName with a set adobePassword sends eBSUserName together with adobePassword.
    	LogAdapter.verbose(logTag, "adobeAuthorize()\n user_data : "+user_data );    	
    	
    	if(null == user_data)
    	{
    	    String username;
    	    String password;

    		username = get("adobeUserName");
    		password = get("adobePassword");

    		if (TextUtils.isEmpty(username)) {
    		    username = get("eBSUserName");
    		}

    		if (TextUtils.isEmpty(password)) {
    		    password = get("eBSPassword");
    		}

	    	LogAdapter.verbose(logTag, "username : "+username );
    		
    		user_data = new HashMap();
    		user_data.put("adobeUserName", username);
    		user_data.put("adobePassword", password);
    	}

    	// Service request 1 receives the map. Callers read "Result", "Error", "ErrorString",
    	// "ErrorCode" and "adobeGUID" from the reply and treat null as no result.
    	return ReaderServiceBinding.getInstance().requestService(1, user_data);
    }
    
    private HashMap adobeDeauthorize(HashMap user_data)
    {
    	// Service request 2 receives user_data unchanged; every caller here passes null.
    	LogAdapter.verbose(logTag, "adobeDeauthorize()");
    	return ReaderServiceBinding.getInstance().requestService(2, user_data);
    }
}
