package com.draratro.drbd.reader.servicedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceSidePrefTest {

    @Test
    public void securedValueIsStoredEncryptedAndReadBackOnlyUnderItsKey() {
        ServiceSidePref prefs = ServiceSidePref.getInstance();
        prefs.init(RuntimeEnvironment.getApplication());

        prefs.setSecuredStringValue("accessToken", "token-\u00fc42");

        String stored = prefs.getStringValue("accessToken");
        assertFalse(stored.isEmpty());
        // The stored text must not show the plain value.
        assertFalse(stored.contains("token"));
        assertEquals("token-\u00fc42", prefs.getSecuredStringValue("accessToken"));

        // The same stored text under another key must not read back as the value, so it is tied to
        // its key.
        prefs.setStringValue("accessSecret", stored);
        assertNotEquals("token-\u00fc42", prefs.getSecuredStringValue("accessSecret"));
    }
}
