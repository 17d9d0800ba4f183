/*
 * Lazily creates one shared AndroidSettingsJellyBeanMR1 under the class lock, so concurrent first
 * calls still create one, and returns it as AndroidSettings.
 */
package com.draratro.drbd.android.settings;

public class AndroidSettingsFactory {
    
    public static AndroidSettingsJellyBeanMR1 settings = null;
    
    public static AndroidSettings instance() {
        synchronized (AndroidSettingsFactory.class) {
            if (settings == null) {
                settings = new AndroidSettingsJellyBeanMR1();
            }
        }
        return (AndroidSettings) settings;
    }
}
