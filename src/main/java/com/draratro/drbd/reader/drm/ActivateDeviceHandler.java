package com.draratro.drbd.reader.drm;

import android.os.Handler;

import com.draratro.drbd.reader.java.drm.IReaderActivateDeviceCallback;
import com.draratro.drbd.reader.java.drm.IReaderActivateDeviceHandler;
import com.draratro.drbd.reader.java.drm.ReaderDRMError;

/**
 * Receives the result of device activation and hands it to the callback on the thread of the given
 * Handler. Set the callback and handler before activation completes, because
 * onActivateDeviceComplete uses both without checking for null.
 */
public class ActivateDeviceHandler implements
		IReaderActivateDeviceHandler {
	/**
	 * The fields are public, so they can also be set without the setters. The getters return
	 * whatever was assigned last.
	 */
	public String username;

	public String password;

	public IReaderActivateDeviceCallback callback;

	public Handler handler;

	/**
	 * @return the callback
	 */
	public IReaderActivateDeviceCallback getCallback() {
		return callback;
	}

	/**
	 * @return the handler
	 */
	public Handler getHandler() {
		return handler;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.draratro.drbd.reader.java.drm.IReaderActivateDeviceHandler#getPassword()
	 */
	@Override
	public String getPassword() {
		return password;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.draratro.drbd.reader.java.drm.IReaderActivateDeviceHandler#getUsername()
	 */
	@Override
	public String getUsername() {
		return username;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.draratro.drbd.reader.java.drm.IReaderActivateDeviceHandler#onActivateDeviceComplete(com.draratro.drbd.reader.java.drm.ReaderDRMError,
	 * int)
	 */
	@Override
	public void onActivateDeviceComplete(final ReaderDRMError error,
			final int deactivationStatus) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onActivateDeviceComplete(error, deactivationStatus);
			}
		});
	}

	/**
	 * @param callback
	 *            the callback to set
	 */
	public void setCallback(IReaderActivateDeviceCallback callback) {
		this.callback = callback;
	}

	/**
	 * @param handler
	 *            the handler to set
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}
}
