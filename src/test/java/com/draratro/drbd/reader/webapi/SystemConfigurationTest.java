/*
 * Feeds fragments of system configuration XML through the local store server and checks what the
 * app's configuration handler passes to the platform. Setup installs a platform whose
 * updateSystemConfig only records its argument in handedOver. Constructing
 * HandleSystemConfiguration performs the fetch and the hand-over before it returns, so the
 * assertions can read handedOver at once.
 */
package com.draratro.drbd.reader.webapi;

import static org.junit.Assert.assertEquals;

import com.draratro.drbd.reader.platform.HybridPlatformImpl;
import com.draratro.drbd.reader.servicedb.ReaderSystemConfigDb;
import com.draratro.drbd.reader.servicedb.ServiceSidePref;
import com.draratro.drbd.reader.servicenwif.HandleSystemConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.store.StoreServer;

/** The service fetches the store's system configuration and hands it to the platform. */
@RunWith(RobolectricTestRunner.class)
public class SystemConfigurationTest {

    private StoreServer store;
    /**
     * Holds the last configuration handed to the platform; it stays null if nothing has been
     * handed over.
     */
    private ReaderSystemConfigDb handedOver;

    @Before
    public void setUp() throws Exception {
        store = StoreClientSetUp.pointAppAtStore();
        // Replaces the platform on the service-side preferences with one that only captures the
        // configuration.
        ServiceSidePref.getInstance().setpIf(new HybridPlatformImpl() {
            @Override
            public void updateSystemConfig(ReaderSystemConfigDb config) {
                handedOver = config;
            }
        });
    }

    @After
    public void tearDown() {
        store.systemConfig = ""; // the store stand-in is shared by the tests in this JVM
    }

    @Test
    public void aConfigurationWithoutAnEtagKeepsItsAddresses() {
        store.systemConfig = "<proxies><proxy><http href=\"http://proxy.example:8080\"/></proxy></proxies>"
                + "<ntp server=\"ntp.example\"/>";

        // Construction alone does the work; no further call is made before the assertions.
        new HandleSystemConfiguration(-1);

        assertEquals("http://proxy.example:8080", handedOver.getProxy_url());
        assertEquals("ntp.example", handedOver.getServer_url());
    }

    @Test
    public void embeddedAddressesAreReadWithoutAHooksSection() {
        store.systemConfig = "<embeddedUris><uri name=\"help\">https://help.example/</uri></embeddedUris>"
                + "<ntp server=\"ntp.example\"/>";

        new HandleSystemConfiguration(-1);

        assertEquals("https://help.example/", handedOver.getEmebedded_help_url());
        assertEquals("ntp.example", handedOver.getServer_url());
    }

    @Test
    public void whitelistAndBlacklistKeepTheirOwnPatterns() {
        store.systemConfig = "<hooks><whitelist><uri pattern=\"https://ok.example/*\"/></whitelist>"
                + "<blacklist><uri pattern=\"https://bad.example/*\"/></blacklist></hooks>";

        new HandleSystemConfiguration(-1);

        // Each list holds only its own single pattern, so whitelist and blacklist entries are not
        // mixed.
        assertEquals(java.util.Arrays.asList("https://ok.example/*"), handedOver.getHook_whitelists());
        assertEquals(java.util.Arrays.asList("https://bad.example/*"), handedOver.getHook_blacklists());
    }

    @Test
    public void aConfigurationThatFailsToParseLeavesTheLastOneInPlace() {
        // A first, well-formed fetch sets the server to ntp.example.
        store.systemConfig = "<ntp server=\"ntp.example\"/>";
        new HandleSystemConfiguration(-1);
        // The second document ends inside an unclosed proxies element, so it cannot parse.
        store.systemConfig = "<ntp server=\"ntp.example\"/><proxies>";

        new HandleSystemConfiguration(-1);

        // handedOver still reports the first fetch's server after the failed one.
        assertEquals("ntp.example", handedOver.getServer_url());
    }
}
