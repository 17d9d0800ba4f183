/*
 * Holds one typed reader setting, keyed by a SettingEnum, with its value, an enabled flag and a
 * visibility flag, and notifies registered listeners when any of them is set. Each setter fires
 * its specific callback first and then onChanged, so a listener gets two calls per set.
 * Registering, removing, detaching and every emit loop lock the listeners collection, so callbacks
 * run while that lock is held. A value set while the setting is disabled is ignored.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.settings;

import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.SettingEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.EventListener;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.EventListenerCollection;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.Logger;

public class Setting<T> {
	public final SettingEnum type;
	/**
	 * Raw collection whose entries are EventListener wrappers; the emit loops unwrap each with
	 * getListener and cast it to ISettingListener<T>.
	 */
	public final EventListenerCollection listeners = new EventListenerCollection<ISettingListener<T>>();

	/**
	 * These fields are public, so assigning them directly skips the enabled check and fires no
	 * events; only the setters notify.
	 */
	public T value;
	public boolean enabled = true;
	public boolean visible = true;
	
	public Setting(SettingEnum type) {
		this.type = type;
	}
	
	/**
	 * Removes the listeners but keeps the value and flags, so the setting still works but reaches
	 * nobody until listeners register again.
	 */
	public void detach() {
		synchronized (this.listeners) {
			this.listeners.clear();
		}
	}

	public SettingEnum getType() {
		return this.type;
	}

	public T getValue() {
		return this.value;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void registerListener(ISettingListener<T> listener) {
		synchronized (this.listeners) {
			this.listeners.add(listener, null);
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.emitEnabledChangedEvent(enabled);
		this.emitChangedEvent();
	}

	public void setValue(T value, boolean userTriggered) {
		// While disabled the call does nothing: the old value stays and no event fires, whatever
		// userTriggered is.
		if(this.enabled) {			
			// Only a non-null value unequal to the current one is logged, but the assignment and
			// both events below still happen for an equal or null value.
			if(value != null && !value.equals(this.value)) {
				Logger.v("Setting", "Setting " + this.type.name() + " to \"" + value.toString() + "\"");
			}
			this.value = value;
			// userTriggered reaches onValueChanged only; onChanged carries no flag.
			this.emitValueChangedEvent(userTriggered);
			this.emitChangedEvent();
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		this.emitVisibilityChangedEvent(visible);
		this.emitChangedEvent();
	}
	
	public String toString() {
		return "Setting type:" + this.type + " value:" + this.value +
               " enabled:" + this.enabled + " visible:" + this.visible;
    }

	public void unregisterListener(ISettingListener<T> listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}
	
	private void emitEnabledChangedEvent(boolean enabled) {
		synchronized (this.listeners) {
			for ( int i = 0; i < this.listeners.size(); i++ ) {
				EventListener eo = (EventListener) this.listeners.get(i);
				// Null entries are skipped rather than failing the loop.
				if ( eo != null ) {
					ISettingListener<T> listener = (ISettingListener<T>) eo.getListener();
					listener.onEnabledChanged(this, enabled);
				}
			}
		}
	}

	private void emitValueChangedEvent(boolean userTriggered) {
		synchronized (this.listeners) {
			for ( int i = 0; i < this.listeners.size(); i++ ) {
				EventListener eo = (EventListener) this.listeners.get(i);
				if ( eo != null ) {
					ISettingListener<T> listener = (ISettingListener<T>) eo.getListener();
					listener.onValueChanged(this, userTriggered);
				}
			}
		}
	}

	private void emitVisibilityChangedEvent(boolean visible) {
		synchronized (this.listeners) {
			for ( int i = 0; i < this.listeners.size(); i++ ) {
				EventListener eo = (EventListener) this.listeners.get(i);
				if ( eo != null ) {
					ISettingListener<T> listener = (ISettingListener<T>) eo.getListener();
					listener.onVisibilityChanged(this, visible);
				}
			}
		}
	}

	public final void emitChangedEvent() {
		synchronized (this.listeners) {
			for ( int i = 0; i < this.listeners.size(); i++ ) {
				EventListener eo = (EventListener) this.listeners.get(i);
				if ( eo != null ) {
					ISettingListener<T> listener = (ISettingListener<T>) eo.getListener();
					listener.onChanged(this);
				}
			}
		}
	}

}
