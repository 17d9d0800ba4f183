package app.resources;

import com.draratro.drbd.reader.other.jp.R;

/**
 * The remote config defaults resource (res/xml/remote_config_defaults.xml) that ReaderApp hands
 * to FirebaseRemoteConfig.setDefaultsAsync.
 */
public final class RemoteConfigDefaults
{
    public static final int remote_config_defaults = R.xml.remote_config_defaults;

    /**
     * No instances are made; only the id is used.
     */
    private RemoteConfigDefaults()
    {
    }
}
