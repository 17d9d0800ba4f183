/*
 * Gives every ISettingListener callback an empty body, so a subclass overrides only the events it
 * needs.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.settings;

public class SettingListener<T> implements ISettingListener<T> {
	@Override
	public void onChanged(Setting<T> item) {
	}
	
	@Override
	public void onEnabledChanged(Setting<T> item, boolean enabled) {
	}
	
	@Override
	public void onValueChanged(Setting<T> item, boolean userTriggered) {
	}
	
	@Override
	public void onVisibilityChanged(Setting<T> item, boolean visible) {
	}
}
