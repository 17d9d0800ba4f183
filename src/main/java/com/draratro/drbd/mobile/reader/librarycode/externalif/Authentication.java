package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.os.Handler;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;

/**
 * Authentication data class
 */
public class Authentication {

	public String username;
	public String password;
	public Handler handler;
	public HandleAuthentication.IAuthenticationResultReceiver callback;
	public String authToken;
	public ClientConfigMgr config;
	/**
	 * Boxed Boolean, so setReAuth(null) makes isReAuth return null and unboxing it throws.
	 */
	public Boolean reAuth = false;

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the handler
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * @param handler
	 *            the handler to set
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * @return the callback
	 */
	public HandleAuthentication.IAuthenticationResultReceiver getCallback() {
		return callback;
	}

	/**
	 * @param callback
	 *            the callback to set
	 */
	public void setCallback(HandleAuthentication.IAuthenticationResultReceiver callback) {
		this.callback = callback;
	}

	/**
	 * @return the authToken
	 */
	public String getAuthToken() {
		return authToken;
	}

	/**
	 * @param authToken
	 *            the authToken to set
	 */
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * @return the config
	 */
	public ClientConfigMgr getConfig() {
		return config;
	}

	/**
	 * @param config
	 *            the config to set
	 */
	public void setConfig(ClientConfigMgr config) {
		this.config = config;
	}

	/**
	 * @return the reAuth
	 */
	public Boolean isReAuth() {
		return reAuth;
	}

	/**
	 * @param reAuth
	 *            the reAuth to set
	 */
	public void setReAuth(Boolean reAuth) {
		this.reAuth = reAuth;
	}

}
