package com.draratro.drbd.reader.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draratro.drbd.android.net.http.HTTPCreatorBase;
import com.draratro.drbd.java.net.http.HTTPFactory;
import com.draratro.drbd.java.util.logging.LogFactory;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.region.RegionSettings;
import com.draratro.drbd.reader.platform.HybridPlatformImpl;
import com.draratro.drbd.reader.servicedb.ServiceSidePref;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.store.StoreServer;

/** Sign-in to the store through the app's Web API client, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreSignInTest {

    private StoreServer store;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        store = StoreServer.shared();
        // what the application sets up at start (ReaderApp.onCreate), pointed at this machine
        LogFactory.initialize(null, null);
        HTTPFactory.initialize(new HTTPCreatorBase(), LogFactory.instance().createLogger());
        RegionSettings.getInstance().stringValues.put("webAPI", store.webApiHost());
        ServiceSidePref.getInstance().init(context);
        AppPreferencesIf.instance = null;
        AppPreferencesIf.getInstance().init(context);
        AppPreferencesIf.getInstance().setpIf(new HybridPlatformImpl());
        AppNetworkPreferencesIf.getInstance().init(context);
    }

    @Test
    public void signInGivesATokenButTheDeviceIsNotAssociated() {
        ReaderStoreWebApiMarlin api = new ReaderStoreWebApiMarlin();
        HashMap<String, String> credentials = new HashMap<String, String>();
        credentials.put("eBSUserName", "reader@example.org");
        credentials.put("eBSPassword", "secret");

        WebApiConstants.Notices notice = api.authenticateUser(credentials);

        // the store signed the user in and handed back a token the client kept
        String token = api.getSecured("accessToken");
        assertFalse(token.isEmpty());
        assertTrue(store.tokens.containsKey(token));
        assertEquals("reader@example.org", store.tokens.get(token));
        // the device asked to be registered and the licence side refused: not registered, and the
        // sign-in did not complete
        assertTrue(store.requests.toString().contains("GET /webapi/mbbs/registration"));
        assertEquals(WebApiConstants.Notices.SystemError, notice);
        assertNotEquals("true", api.get("isRegistered"));
        assertNotEquals("reader@example.org", AppPreferencesIf.getInstance().getStringValue("uInfo2"));
    }

    @Test
    public void signInWithoutPasswordAsksForIdAndPassword() {
        ReaderStoreWebApiMarlin api = new ReaderStoreWebApiMarlin();
        HashMap<String, String> credentials = new HashMap<String, String>();
        credentials.put("eBSUserName", "reader@example.org");

        assertEquals(WebApiConstants.Notices.NeedIdPw, api.authenticateUser(credentials));
    }

    @Test
    public void signOutOfADeviceNoUserHoldsKeepsTheLocalSignIn() {
        store.tokens.put("token-signout", "reader@example.org");
        ReaderStoreWebApiMarlin api = new ReaderStoreWebApiMarlin();
        api.putSecured("accessToken", "token-signout");

        WebApiConstants.Notices notice = api.deauthorize();

        // the store refused the disassociation; the stored credentials stay
        assertEquals(WebApiConstants.Notices.DeviceNotAssociatedToAnyUser, notice);
        assertEquals("token-signout", api.getSecured("accessToken"));
    }
}
