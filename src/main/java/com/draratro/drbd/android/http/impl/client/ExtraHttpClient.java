package com.draratro.drbd.android.http.impl.client;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

/**
 * The app's HTTP client: Apache's DefaultHttpClient with a timeout, an optional proxy, an optional
 * trust store for HTTPS, and gzip bodies unpacked (requests ask for gzip).
 */
public class ExtraHttpClient extends DefaultHttpClient {

    /**
     * Read once, when the connection manager is made; null keeps the default HTTPS setup.
     */
    private final InputStream keyStore;

    /**
     * @param keyStore a key store (platform default type, no password) whose certificates HTTPS
     *                 servers are checked against, or null for the platform's trusted ones
     */
    public ExtraHttpClient(InputStream keyStore) {
        super();
        this.keyStore = keyStore;
        // Runs on every response. When any Content-Encoding element is gzip (matched
        // case-insensitively), the body is replaced by one that unpacks it. Other encodings pass
        // through unchanged.
        addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return;
                }
                Header encoding = entity.getContentEncoding();
                if (encoding == null) {
                    return;
                }
                for (HeaderElement element : encoding.getElements()) {
                    if (element.getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(new GzipEntity(entity));
                        return;
                    }
                }
            }
        });
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        // AbstractHttpClient calls this when the connection manager is first needed, so keyStore
        // is already set.
        ClientConnectionManager manager = super.createClientConnectionManager();
        if (keyStore != null) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // A null password loads the store without checking its integrity.
                trustStore.load(keyStore, null);
                // Replaces the default https scheme on port 443, so only this store's certificates
                // are accepted.
                manager.getSchemeRegistry().register(new Scheme("https", new SSLSocketFactory(trustStore), 443));
            } catch (Exception e) {
                // Raised on the first use of the connection manager, not from the constructor.
                throw new IllegalStateException("Cannot use the key store: " + e, e);
            }
        }
        return manager;
    }

    public void setConnectionTimeout(long timeoutMs) {
        // The same limit covers connecting and waiting for data; 0 means no limit.
        HttpConnectionParams.setConnectionTimeout(getParams(), (int) timeoutMs);
        HttpConnectionParams.setSoTimeout(getParams(), (int) timeoutMs);
    }

    public void setProxy(String host, int port) {
        getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
    }

    /** A gzip body read as its unpacked bytes. */
    private static class GzipEntity extends HttpEntityWrapper {
        GzipEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException {
            // Each call opens a new unpacking stream over the wrapped content.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // The unpacked size is not known until the body is read.
            return -1;
        }

        @Override
        public Header getContentEncoding() {
            // Null, so the body is not treated as gzip a second time.
            return null;
        }

        @Override
        public void writeTo(java.io.OutputStream out) throws IOException {
            InputStream in = getContent();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
        }
    }
}
