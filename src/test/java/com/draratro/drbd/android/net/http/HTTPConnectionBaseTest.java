package com.draratro.drbd.android.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.http.HTTPConnection;
import com.draratro.drbd.java.net.http.HTTPFactory;
import com.draratro.drbd.java.net.http.HTTPRequest;
import com.draratro.drbd.java.net.http.HTTPResponse;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPConnectionBaseTest {

    private NanoHTTPD server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void postReachesServerAndReplyComesBack() throws Exception {
        // Port 0 lets the system pick a free port; the request URL reads it back through
        // getListeningPort.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                Map<String, String> files = new HashMap<String, String>();
                try {
                    // parseBody has to run before the body is read: NanoHTTPD stores a non-form
                    // POST body under the "postData" key of files.
                    session.parseBody(files);
                } catch (Exception e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
                }
                // Echoes both the token header and the body, so the asserts show that each reached
                // the server. NanoHTTPD lower-cases header names, hence "x-token" here for the
                // "X-Token" sent.
                String reply = "<usr:reply xmlns:usr=\"urn:u\"><usr:echo n=\"" + session.getHeaders().get("x-token")
                        + "\">" + files.get("postData") + "</usr:echo></usr:reply>";
                Response r = newFixedLengthResponse(Response.Status.CREATED, "text/xml", reply);
                r.addHeader("ETag", "\"v1\"");
                return r;
            }
        };
        // The daemon flag keeps the server's threads from holding the JVM open if stopServer is
        // never reached.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);

        HTTPFactory.initialize(new HTTPCreatorBase(), null);
        HTTPConnection connection = HTTPFactory.instance().createHTTPConnection();
        TreeMap<String, String> headers = new TreeMap<String, String>();
        headers.put("X-Token", "t42");
        HTTPRequest request = connection.createHTTPRequest("POST",
                "http://127.0.0.1:" + server.getListeningPort() + "/api/item", headers, "hello");

        HTTPResponse response = connection.execute(request);

        assertEquals(201, response.getStatusCode());
        // The server sends "ETag". Asking for "etag" needs the response to find header names
        // regardless of case.
        assertEquals("\"v1\"", response.getHeaderField("etag"));
        Ssx.Xml xml = SsxFactory.createSsx().parse(response.getContent(), 0, response.getContentLength());
        assertEquals("hello", xml.get("usr:echo"));
        assertEquals("t42", xml.get("usr:echo@n"));
    }

    @Test
    public void replyWithoutDateHeaderIsDatedByTheLocalClock() throws Exception {
        // A hand-written server so that the reply carries exactly the headers written below, with
        // no Date among them. A backlog of 1 serves the single request.
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread serverThread = new Thread(() -> {
            try (Socket socket = listener.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                String line;
                // Reads up to the blank line that ends the request headers. A GET sends no body,
                // so the reply can follow at once.
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    // the request's headers
                }
                OutputStream out = socket.getOutputStream();
                // Content-Length 2 matches the two bytes of "ok", so the client reads the whole
                // body without waiting for the connection to close.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nok"
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (Exception e) {
                // the test's assertions tell
            }
        });
        serverThread.start();
        try {
            HTTPFactory.initialize(new HTTPCreatorBase(), null);
            HTTPConnection connection = HTTPFactory.instance().createHTTPConnection();
            HTTPRequest request = connection.createHTTPRequest("GET",
                    "http://127.0.0.1:" + listener.getLocalPort() + "/api/item", new TreeMap<String, String>(), null);
            // Taken before execute. A date set from the local clock when the reply arrives must
            // therefore be at or after it.
            long before = System.currentTimeMillis();

            HTTPResponse response = connection.execute(request);

            assertEquals(200, response.getStatusCode());
            assertEquals("ok", new String(response.getContent(), StandardCharsets.US_ASCII));
            assertTrue(response.getDate() >= before);
        } finally {
            listener.close();
            // Closing the listener first breaks a pending accept if no request ever came. The join
            // is bounded at 5 s so a stuck thread can't hang the run.
            serverThread.join(5000);
        }
    }
}
