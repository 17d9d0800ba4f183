package com.draratro.drbd.mobile.reader.librarycode.reading2.utils;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Stores EventListener wrappers in a raw list, so every read casts. Each listener appears at most
 * once, compared by reference.
 */
public class EventListenerCollection<T> {

	public final ArrayList listeners = new ArrayList();

	public synchronized void add(T listener, Handler handler) {
		// A duplicate listener keeps its first handler; the handler passed here is discarded.
		EventListener<T> eventListener = new EventListener<T>(listener, handler);
		for (EventListener<T> registeredListener : (ArrayList<EventListener<T>>)listeners) {
			if (registeredListener.getListener() == listener) {
				return;
			}
		}
		listeners.add(eventListener);
	}

	public synchronized void remove(T listener) {
		for (EventListener<T> registeredListener : (ArrayList<EventListener<T>>)listeners) {
			if (registeredListener.getListener() == listener) {
				// Removing inside the for-each is safe only because the loop breaks right after.
				listeners.remove(registeredListener);
				break;
			}
		}
	}

	public synchronized void clear() {
		listeners.clear();
	}

	/**
	 * Please ensure synchronization on outside on {@link EventListenerCollection} object
	 * when using this multiple times to get all items
	 * @param position
	 * element index
	 * @return
	 * if position is out of bounds, this returns null
	 */
	public synchronized EventListener<T> get(int position) {
		// size() reenters the same monitor, which Java allows because locks are reentrant.
		if (position >= 0 && position < size()) {
			return (EventListener<T>)listeners.get(position);
		}

		return null;
	}

	public synchronized int size() {
		return listeners.size();
	}

}
