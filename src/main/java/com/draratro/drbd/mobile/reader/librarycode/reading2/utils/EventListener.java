/*
 * Pairs a listener object with the Handler it was registered with; both fields are public and
 * final, and the getters return the same values.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.utils;

import android.os.Handler;

public class EventListener<T> {

	public final T listener;

	public final Handler handler;

	public EventListener(T listener, Handler handler) {
		super();
		this.listener = listener;
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}

	public T getListener() {
		return listener;
	}

}
