/*
 * Carries out DRM device activation, deactivation and activated-user lookup by sending numbered
 * requests through the ReaderServiceBinding singleton and reading the HashMap it returns.
 * Activation and deactivation check a Boolean "Result" entry. When it is false, they read "Error",
 * "ErrorString" and "ErrorCode" and turn them into a ReaderDRMException with a ReaderDRMError
 * category. A successful activation copies the returned "adobeGUID" back into the caller's
 * credential map. No state is kept between calls.
 */
package com.draratro.drbd.reader.drm;

import android.text.TextUtils;

import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.drm.IReaderDRM;
import com.draratro.drbd.reader.java.drm.ReaderDRMError;
import com.draratro.drbd.reader.java.drm.ReaderDRMException;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no state; ReaderDRMFactory returns one of these when DRMTools reports the ACS4 type.
 */
public class ReaderDRMAcs4 implements IReaderDRM {
	
	/** Constants. */
	private static final String TAG = ReaderDRMAcs4.class.getSimpleName();
	
	/**
	 * Constructors.
	 */
	public ReaderDRMAcs4() {
		// Nothing to initiate.
	}
	
	/**
	 * Activates device for DRM.
	 * @param user_credentials Input credentials stored in Hashmap
	 */
	@Override
	public void activateDevice(HashMap<String, String> user_credentials) throws ReaderDRMException {
		LogAdapter.verbose(TAG, "activateDevice");
		
		// Call service.
		ReaderServiceBinding ladb = ReaderServiceBinding.getInstance();
		// Request code 1 passes the caller's own map. A null reply is reported as UnknownError.
		HashMap<String, Object> return_value = (HashMap<String, Object>) ladb.requestService(1, user_credentials);
		if (return_value == null) {
			throw new ReaderDRMException("UnknownError", ReaderDRMError.UnknownError);
		}
		
		// A missing "Result" entry fails here on unboxing with a NullPointerException, outside the
		// try below, so it is not wrapped.
		boolean result = (Boolean)return_value.get("Result");
		if (result == false) {
			// Error
			WebApiConstants.Errors error_code;
			String error_string;
			int error_code_adobe;
			// The casts sit inside a try, so a wrongly typed entry, or a missing "ErrorCode" that
			// fails on unboxing, becomes a ReaderDRMException wrapping the cause.
			try {
				error_code = (WebApiConstants.Errors)return_value.get("Error");
				error_string = (String)return_value.get("ErrorString");
				error_code_adobe = (Integer)return_value.get("ErrorCode");
			} catch (Exception e) {
				LogAdapter.error(TAG, "Caught exception", e);
				throw new ReaderDRMException(e);
			}
			// The text prefixes are tested before error_code and take precedence over it. Their
			// order matters: E_INTERNAL_ERROR with code -1185 gives AuthFailed, with -1076 gives
			// ClockError, and with any other code falls to the SystemError branch, which would
			// hide the first two if moved ahead of them.
			if (error_string != null && error_string.length() > 0) {
				if (error_string.startsWith("E_SERVER_RESPONSE")
						|| error_string.startsWith("E_BAD_STREAM")) {
					throw new ReaderDRMException("NoInternet", ReaderDRMError.NoInternet, error_code_adobe, error_string);
				} else if (error_code_adobe == -1185
							&& error_string.startsWith("E_INTERNAL_ERROR")) {
					throw new ReaderDRMException("AuthFailed", ReaderDRMError.AuthFailed, error_code_adobe, error_string);
				} else if (error_code_adobe == -1076
							&& error_string.startsWith("E_INTERNAL_ERROR")) {
					throw new ReaderDRMException("ClockError", ReaderDRMError.ClockError, error_code_adobe, error_string);
				} else if (error_string.startsWith("E_AUTH_BAD_DEVICE_KEY")
						|| error_string.startsWith("E_INTERNAL_ERROR")
						|| error_string.startsWith("E_INCOMPATIBLE_ACTIVATION")) {
					throw new ReaderDRMException("SystemError", ReaderDRMError.SystemError, error_code_adobe, error_string);
				}
			}
			// Reached when the error text is null, empty or matches no prefix; the enum code then
			// decides, and anything else becomes OtherError.
			if (error_code == WebApiConstants.Errors.TooManyActivations) {
				throw new ReaderDRMException("TooManyActivations", ReaderDRMError.TooManyActivations, error_code_adobe, error_string);
			} else if (error_code == WebApiConstants.Errors.NotConnectedToTheInternet) {
				throw new ReaderDRMException("NoInternet", ReaderDRMError.NoInternet, error_code_adobe, error_string);
			} else {
				throw new ReaderDRMException("OtherAdobeError", ReaderDRMError.OtherError, error_code_adobe, error_string);
			}
		}
		
		String adobeGUID;
		try {
			adobeGUID = (String)return_value.get("adobeGUID");
		} catch (Exception e) {
			LogAdapter.error(TAG, "Caught exception", e);
			throw new ReaderDRMException(e);
		}
		// The caller's map is changed only on success and only with a non-empty GUID, so callers
		// read the result from their own map.
		if (adobeGUID != null && adobeGUID.length() > 0) {
			user_credentials.put("adobeGUID", adobeGUID);
		}
		return;
	}

	@Override
	public ArrayList<String> getActivatedUserIDs() {
		// Raises no DRM error: a null reply, a missing "adobeUID" entry or an empty string all
		// give an empty list.
		ArrayList<String> activatedUserIDs = new ArrayList<String>();
		
		// Call service.
		ReaderServiceBinding ladb = ReaderServiceBinding.getInstance();
		HashMap<String, Object> return_value = (HashMap<String, Object>) ladb.requestService(22, null);
		String adobeUIDs = null;
		if (return_value != null) {
			Object o = return_value.get("adobeUID");
			if (o != null) {
				adobeUIDs = o.toString();
			}
		}
		LogAdapter.verbose(TAG, "GET_USER_IDS: adobeUIDs: \"" + adobeUIDs + "\"");
		if (adobeUIDs != null && TextUtils.isEmpty(adobeUIDs) == false) {
			// IDs are joined by ':', so "a:b" gives two entries; split keeps inner empty strings
			// but drops trailing ones, so "a::b" gives three and "a:b:" gives two.
			String[] uids = adobeUIDs.split(":");
			for (String s : uids) {
				LogAdapter.verbose(TAG, "GET_USER_IDS: adobeUID: \"" + s + "\"");
				activatedUserIDs.add(s);
			}
		}
		
		return activatedUserIDs;
	}
	
	/**
	 * Deactivates DRM device.
	 */	
	@Override
	public void deactivateDevice() throws ReaderDRMException {
		LogAdapter.verbose(TAG, "deactivateDevice");

		// Set up input parameters.
		HashMap<String, String> user_credentials = new HashMap<String, String>();
		
		// Call service.
		ReaderServiceBinding ladb = ReaderServiceBinding.getInstance();
		// Request code 2 takes an empty map. Unlike activation, failures are not sorted by error
		// text: only the NotConnectedToTheInternet code is told apart from OtherError.
		HashMap<String, Object> return_value = (HashMap<String, Object>) ladb.requestService(2, user_credentials);
		if (return_value == null) {
			throw new ReaderDRMException("UnknownError", ReaderDRMError.UnknownError);
		}
		
		boolean result = (Boolean)return_value.get("Result");
		if (result == false) {
			// Error
			WebApiConstants.Errors error_code;
			String error_string;
			int error_code_adobe;
			try {
				error_code = (WebApiConstants.Errors)return_value.get("Error");
				error_string = (String)return_value.get("ErrorString");
				error_code_adobe = (Integer)return_value.get("ErrorCode");
			} catch (Exception e) {
				LogAdapter.error(TAG, "Caught exception", e);
				throw new ReaderDRMException(e);
			}
			if (error_code == WebApiConstants.Errors.NotConnectedToTheInternet) {
				throw new ReaderDRMException("NoInternet", ReaderDRMError.NoInternet, error_code_adobe, error_string);
			} else {
				throw new ReaderDRMException("OtherAdobeError", ReaderDRMError.OtherError, error_code_adobe, error_string);
			}
		}
		return;
	}
	
}
