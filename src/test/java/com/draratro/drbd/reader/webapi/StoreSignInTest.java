/*
 * Runs the app's store Web API client against a local store server that records the tokens it
 * issues and the requests it receives, so each test can check both the client's result and what
 * reached the server. Sign-in, a missing password, sign-out and the store address are each checked
 * with a new client.
 */
package com.draratro.drbd.reader.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.region.RegionSettings;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.store.StoreServer;

/** Sign-in to the store through the app's Web API client, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreSignInTest {

    /**
     * Set before each test; tokens maps each issued token to its user name, and requests logs what
     * the client sent.
     */
    private StoreServer store;

    @Before
    public void setUp() throws Exception {
        store = StoreClientSetUp.pointAppAtStore();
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
        // The token the client stores must be one the server issued, and for this user.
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

        // Credentials with a user name but no eBSPassword entry yield NeedIdPw.
        assertEquals(WebApiConstants.Notices.NeedIdPw, api.authenticateUser(credentials));
    }

    @Test
    public void signOutOfADeviceNoUserHoldsKeepsTheLocalSignIn() {
        // The server knows this token and the client holds it, so the sign-out request carries a
        // token the server recognises.
        store.tokens.put("token-signout", "reader@example.org");
        ReaderStoreWebApiMarlin api = new ReaderStoreWebApiMarlin();
        api.putSecured("accessToken", "token-signout");

        WebApiConstants.Notices notice = api.deauthorize();

        // the store refused the disassociation; the stored credentials stay
        assertEquals(WebApiConstants.Notices.DeviceNotAssociatedToAnyUser, notice);
        assertEquals("token-signout", api.getSecured("accessToken"));
    }

    @Test
    public void storeSignInAddressWithoutARegionAddressIsHttps() {
        // With homeAuth removed from the region values, the address built from an https base must
        // still start with https.
        RegionSettings.getInstance().stringValues.remove("homeAuth");

        String url = new ReaderStoreWebApiMarlin().getStoreUrl("https://127.0.0.1:18080/store/b1");

        assertTrue(url, url.startsWith("https://"));
    }
}
