/*
 * Relays the result of a device deactivation to a callback on the thread of an Android Handler.
 * Callers set handler and callback first. onDeactivateDeviceComplete then posts a Runnable to the
 * handler, so the callback runs later on that handler's looper thread, not on the thread that
 * reported completion.
 */
package com.draratro.drbd.reader.drm;

import android.os.Handler;

import com.draratro.drbd.reader.java.drm.IReaderDeactivateDeviceCallback;
import com.draratro.drbd.reader.java.drm.IReaderDeactivateDeviceHandler;
import com.draratro.drbd.reader.java.drm.ReaderDRMError;

public class DeactivateDeviceHandler implements
		IReaderDeactivateDeviceHandler {
	public IReaderDeactivateDeviceCallback callback;

	public Handler handler;

	/**
	 * @return the callback
	 */
	public IReaderDeactivateDeviceCallback getCallback() {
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
	 * @see com.draratro.drbd.reader.java.drm.IReaderDeactivateDeviceHandler#onDeactivateDeviceComplete(com.draratro.drbd.reader.java.drm.ReaderDRMError,
	 * int)
	 */
	@Override
	public void onDeactivateDeviceComplete(final ReaderDRMError error,
			final int deactivationStatus) {
		// error and deactivationStatus are final so the anonymous Runnable can capture them.
		// handler is read now and must be set before this call; callback is read only when the
		// Runnable runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onDeactivateDeviceComplete(error, deactivationStatus);
			}
		});
	}

	/**
	 * @param callback
	 *            the callback to set
	 */
	public void setCallback(IReaderDeactivateDeviceCallback callback) {
		this.callback = callback;
	}

	/**
	 * @param handler
	 *            the handler to set
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
