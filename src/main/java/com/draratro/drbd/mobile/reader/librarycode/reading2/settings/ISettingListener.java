/*
 * Callbacks a Setting fires on a value, enabled or visibility change, each followed by a general
 * onChanged.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.settings;

public interface ISettingListener<T> {
	public void onChanged(Setting<T> item);
	public void onValueChanged(Setting<T> item, boolean userTriggered);
	public void onEnabledChanged(Setting<T> item, boolean enabled);
	public void onVisibilityChanged(Setting<T> item, boolean visible);
}
