package com.draratro.drbd.reader.webapi;

import android.content.Context;

import com.draratro.drbd.android.net.http.HTTPCreatorBase;
import com.draratro.drbd.java.net.http.HTTPFactory;
import com.draratro.drbd.java.util.logging.LogFactory;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.region.RegionSettings;
import com.draratro.drbd.reader.platform.HybridPlatformImpl;
import com.draratro.drbd.reader.servicedb.ServiceSidePref;

import org.robolectric.RuntimeEnvironment;

import standin.store.StoreServer;

/** The Web API tests' common start: the shared store stand-in and the app's client pointed at it. */
final class StoreClientSetUp {

    private StoreClientSetUp() {
    }

    /** What the application sets up at start (ReaderApp.onCreate), pointed at this machine. */
    static StoreServer pointAppAtStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StoreServer store = StoreServer.shared();
        // Logging starts first because the HTTP factory is given a logger from it.
        LogFactory.initialize(null, null);
        HTTPFactory.initialize(new HTTPCreatorBase(), LogFactory.instance().createLogger());
        // Replaces the regional webAPI host, so every Web API call goes to the local store server.
        RegionSettings.getInstance().stringValues.put("webAPI", store.webApiHost());
        ServiceSidePref.getInstance().init(context);
        // Cleared so the next getInstance does not return the instance an earlier test set up.
        AppPreferencesIf.instance = null;
        AppPreferencesIf.getInstance().init(context);
        AppPreferencesIf.getInstance().setpIf(new HybridPlatformImpl());
        AppNetworkPreferencesIf.getInstance().init(context);
        return store;
    }
}
