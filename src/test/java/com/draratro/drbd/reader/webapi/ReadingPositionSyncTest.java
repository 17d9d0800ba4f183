package com.draratro.drbd.reader.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.http.HTTPResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.store.StoreServer;

/**
 * Reading-position sync through the Web API client (module 1, as HandleReadingPositions calls it):
 * the position posted for a book is the one the next pull gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingPositionSyncTest {

    private StoreServer store;

    @Before
    public void setUp() throws Exception {
        store = StoreClientSetUp.pointAppAtStore();
        // Put before each test so that every client from signedInApi is accepted.
        store.tokens.put("token-positions", "reader@example.org");
    }

    private ReaderStoreWebApiMarlin signedInApi() {
        ReaderStoreWebApiMarlin api = new ReaderStoreWebApiMarlin();
        api.putSecured("accessToken", "token-positions");
        return api;
    }

    @Test
    public void latestPositionPostedIsTheOnePulled() throws Exception {
        // Two posts for the same book, the second with a later clientCreateDt. The pull must give
        // back the second one's position, percent and time.
        post("I2VwdWJjZmkoLzYvMik=", "10", "2026-01-01T10:00:00.000Z");
        post("I2VwdWJjZmkoLzYvOCk=", "42", "2026-01-02T10:00:00.000Z");

        // The pull names the book in its arguments. The post passes null and names the book in the
        // body's cat:content id instead.
        HTTPResponse pulled = signedInApi().callWebApi(1, "book-7", "", 100, 1, "GET", null);
        assertNotNull(pulled);
        Ssx.Xml doc = SsxFactory.createSsx().parse(pulled.getContent(), 0, pulled.getContentLength());
        Ssx.Xml position = doc.getNode("cat:content").getNode("readingPosition");
        assertEquals("I2VwdWJjZmkoLzYvOCk=", position.get("@position"));
        assertEquals("42", position.get("@percent"));
        assertEquals("2026-01-02T10:00:00.000Z", position.get("@clientCreateDt"));
    }

    private void post(String position, String percent, String created) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<readingPositions xmlns=\"http://api.store.example/api/ns/v1/userInfo\"\n"
                + "xmlns:cat=\"http://api.store.example/api/ns/v1/catalog\">\n\n"
                + "<cat:content id=\"book-7\">\n"
                + "<readingPosition position=\"" + position + "\" type=\"sony\" percent=\"" + percent
                + "\" clientCreateDt=\"" + created + "\" />\n</cat:content>\n</readingPositions>\n";
        // A null response means the post failed.
        assertNotNull(signedInApi().callWebApi(1, null, "", 100, 1, "POST", xml));
    }
}
