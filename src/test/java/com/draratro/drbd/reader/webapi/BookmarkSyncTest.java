package com.draratro.drbd.reader.webapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.http.HTTPResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.store.StoreServer;

/**
 * Markup sync through the Web API client (module 0, as HandleBookmarks calls it) against the store
 * stand-in: a bookmark sent is given back on the next pull.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncTest {

    /**
     * The Atom feed opening with the usr and cat namespaces the client reads. Each request body
     * appends its entries and closes it with </feed>.
     */
    private static final String FEED_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\"\n"
            + "xmlns:usr=\"http://api.readerstore.draratro.com/api/ns/v1/userInfo\"\n"
            + "xmlns:cat=\"http://api.readerstore.draratro.com/api/ns/v1/cat\">\n\n";

    private StoreServer store;

    @Before
    public void setUp() throws Exception {
        store = StoreClientSetUp.pointAppAtStore();
    }

    /** The signed-in state: a token the store handed out, kept in the app's secured preferences. */
    private ReaderStoreWebApiMarlin signedInApi() {
        // Putting the same entry on each call leaves the map as it was.
        store.tokens.put("token-bookmarks", "reader@example.org");
        ReaderStoreWebApiMarlin api = new ReaderStoreWebApiMarlin();
        api.putSecured("accessToken", "token-bookmarks");
        return api;
    }

    @Test
    public void bookmarkSentIsGivenBackOnThePull() throws Exception {
        // The trailing NUL is part of the bytes sent and must come back unchanged.
        byte[] position = "#epubcfi(/6/4!/4/2/1:0)\0".getBytes(StandardCharsets.UTF_8);
        // URL-safe, unwrapped Base64, the same flags used to decode the pulled value below.
        String start = Base64.encodeToString(position, Base64.URL_SAFE | Base64.NO_WRAP);
        String create = FEED_START + "<id>book-1</id>\n<title>Markups Create Request</title>\n"
                + "<entry>\n<id>bm-1</id>\n<updated>2026-01-02T03:04:05.000Z</updated>\n<title>Chapter 1</title>\n"
                + "<content type=\"text\"/>\n<usr:markupType>bookmark</usr:markupType>\n"
                + "<usr:position owner=\"sony\" start=\"" + start + "\" end=\"\" percent=\"12\"/>\n</entry>\n</feed>";

        // Module 0 is the markup API. The reply holds the created entry.
        HTTPResponse created = signedInApi().callWebApi(0, "book-1", "", 100, 1, "POST", create);
        assertNotNull(created);
        Ssx.Xml createdEntry = parse(created).getNode("entry");
        assertEquals("bm-1", createdEntry.get("id"));
        // The store gives each created entry an etag.
        assertNotNull(createdEntry.get("cat:etag"));

        // idList=full asks for the book's markup IDs, which are checked in cat:idList.
        HTTPResponse pulled = signedInApi().callWebApi(0, "book-1", "idList=full", 100, 1, "GET", null);
        assertNotNull(pulled);
        Ssx.Xml feed = parse(pulled);
        assertEquals("bm-1", feed.get("cat:idList"));
        Ssx.Xml entry = feed.getNode("entry");
        assertEquals("bookmark", entry.get("usr:markupType"));
        assertEquals("Chapter 1", entry.get("title"));
        assertEquals("12", entry.get("usr:position@percent"));
        assertArrayEquals(position, Base64.decode(entry.get("usr:position@start"), Base64.URL_SAFE | Base64.NO_WRAP));
    }

    @Test
    public void pullWithoutSignInIsRefused() {
        ReaderStoreWebApiMarlin api = new ReaderStoreWebApiMarlin();
        api.putSecured("accessToken", "token-never-handed-out");

        // The store never handed out this token: the call gives null and the client records
        // NeedAuthToken.
        assertNull(api.callWebApi(0, "book-1", "idList=full", 100, 1, "GET", null));
        assertEquals(WebApiConstants.Notices.NeedAuthToken, api.getNotices());
    }

    private static Ssx.Xml parse(HTTPResponse response) throws Exception {
        // Parses the whole content from offset 0 to its stated length.
        return SsxFactory.createSsx().parse(response.getContent(), 0, response.getContentLength());
    }
}
