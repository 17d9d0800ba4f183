/*
 * Adapts the store web API and the service-side preferences to the SavedValues base class. Web
 * calls go straight to an instance built by ReaderStoreWebApiFactory, while get, put, delete and
 * their secured forms use ServiceSidePref, except for a few keys answered from live state or
 * static app values.
 */
package com.draratro.drbd.reader.servicenwif;

import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;
import com.draratro.drbd.reader.servicedb.ServiceSidePref;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.SavedValues;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import app.resources.ErrorLogUtil;

import platform.PlatformInterface;

public class ReaderWebApiCallBack extends SavedValues {

	public final IReaderStoreWebApi readerStoreWebApi;

	public ReaderWebApiCallBack() {
		readerStoreWebApi = ReaderStoreWebApiFactory.createInstance();
	}

	public HTTPResponse callWebApi(
			int req_type,
			String param,
			String header,
			int time_out,
			int retry,
			String http_req,
			String post_body) {
		return readerStoreWebApi.callWebApi(req_type, param, header, time_out, retry, http_req, post_body);
	}

	@Override
	public void delete(String key) {
		ServiceSidePref.getInstance().deleteKey(key);
	}

	@Override
	public String get(String key) {

		// Network state is never stored; it is read from the platform on each call and returned as
		// the string "true" or "false".
		if (key.equals("connectedToNetwork")) {
			PlatformInterface pif = ServiceSidePref.getInstance().getpIf();
			if(pif.isNetworkAvailable())
				return "true";
			else
				return "false";
		}
		else if (key.equals(ReaderAppKeys.Keys.keyName)) {
			try {
				return ReaderAppKeys.keyValue;
			} catch (Exception ex) {
				ErrorLogUtil.appendAndLogError(ex, new StringBuilder("Caught exception: "), "ReaderWebApiCallBack", ex);
			}
		}

		if (key.equals(ReaderAppKeys.Keys.secretName)) {
			try {
				return ReaderAppKeys.secretValue;
			} catch (Exception ex) {
				ErrorLogUtil.appendAndLogError(ex, new StringBuilder("Caught exception: "), "ReaderWebApiCallBack", ex);
			}
		}

		return ServiceSidePref.getInstance().getStringValue(key);
	}

	/**
	 * @return the readerStoreWebApi
	 */
	public IReaderStoreWebApi getReaderStoreWebApi() {
		return readerStoreWebApi;
	}

	@Override
	public String getSecured(String key) {
		return ServiceSidePref.getInstance().getSecuredStringValue(key);
	}

	public String put(String key, String value) {
		ServiceSidePref sharedPref = ServiceSidePref.getInstance();
		sharedPref.setStringValue(key, value);
		return value;
	}

	/**
	 * Unlike put, this returns null instead of the stored value.
	 */
	public String putSecured(String key, String value) {
		ServiceSidePref.getInstance().setSecuredStringValue(key, value);
		return null;
	}
}
