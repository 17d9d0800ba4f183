/*
 * Serves the contents of registered EPUB packages, and app assets bundled under the "rjs" asset
 * folder, from a NanoHTTPD server bound to localhost. The same content can also be handed straight
 * to a WebView through getDirectResponse. Packages are kept in contentTable, keyed by their
 * virtual path, and a request is routed to the first package whose key is a prefix of the request
 * path. Requests that match no package fall back to the assets. addContent starts the server, and
 * removeContent stops it once the table is empty. Package responses support byte ranges and ETags;
 * asset responses use an ETag derived from the app's update time.
 */
package com.draratro.drbd.epubreader2.nano;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubPackageManager;
import com.draratro.drbd.epubreader2.IResourceProvider;
import com.draratro.drbd.epubreader2.IStaticContentManager;
import com.draratro.drbd.epubreader2.MimeTypeTable;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.epubreader2.StaticContentManager;
import com.draratro.jp.DrmManager.DecryptedInputStream;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import logging.Logger2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Locale;

public class NanoResourceProvider implements IResourceProvider {

    /**
     * Overwritten from the application's setting each time newInstance runs.
     */
    static boolean useNewMediaPlayer = false;
    
    private static final String ASSETS_DIR = "rjs";
    /**
     * These defaults use port 8080, but the constructor rewrites all four URL fields with its own
     * port. Because they are static, they are shared by every instance, and the most recently
     * constructed provider decides their value.
     */
    private static String _localHostPrefix = "http://localhost:8080";
    private static String _viewerUrl = _localHostPrefix + "/simpleviewer.html?epub=";
    private static String _tocViewerUrlString = _localHostPrefix + "/toc_viewer.html?toc=" + _localHostPrefix;

    private static String _nonLinearViewerUrlString = _localHostPrefix + "/nonlinear_viewer.html?url=";
    
    private LocalHTTPD _server;
    private IStaticContentManager _assets;
    /**
     * The LinkedHashMap keeps insertion order, so findPackage tests prefixes in the order the
     * packages were added.
     */
    private HashMap<String, IEpubPackage> contentTable = new LinkedHashMap<String, IEpubPackage>();
    private IEpubPackageManager mEpubPackageManager;

    /**
     * The URL fields are rewritten before the server is created, so getters report the port
     * actually served.
     */
    private NanoResourceProvider(ReaderApplication app, int port) {
        _localHostPrefix = String.format(Locale.US, "http://localhost:%d", port);
        _viewerUrl = _localHostPrefix + "/simpleviewer.html?epub=";
        _tocViewerUrlString = _localHostPrefix + "/toc_viewer.html?toc=" + _localHostPrefix;
        _nonLinearViewerUrlString = _localHostPrefix + "/nonlinear_viewer.html?url=";
        
        mEpubPackageManager = app.getEpubPackageManager();
        _assets = StaticContentManager.getInstance(app);
        _server = new LocalHTTPD(app, port);
    }

    /**
     * Static bridge used by the inner LocalHTTPD to reach the outer instance's package table.
     */
    public static IEpubPackage lookupPackage(NanoResourceProvider instance, String key) {
        return instance.findPackage(key);
    }

    /**
     * A linear scan over registered virtual paths that returns the first one the key starts with.
     * Null or empty keys and keys with no matching prefix yield null.
     */
    private IEpubPackage findPackage(String key) {
        IEpubPackage iep = null;

        if (!TextUtils.isEmpty(key)) {
            for (String prefix : contentTable.keySet()) {
                if (key.startsWith(prefix)) {
                    iep = contentTable.get(prefix);
                    break;
                }
            }
        }
        return iep;
    }

    public static NanoResourceProvider newInstance(ReaderApplication app) {
        useNewMediaPlayer = app.useNewMediaPlayer();
        // Always listens on port 8190.
        return new NanoResourceProvider(app, 8190);
    }

    @Override
    public void addContent(IEpubPackage iep) {
        Logger2.debug(iep.getVirtualPath());
        // A package with the same virtual path replaces the earlier entry; start() does nothing if
        // the server is already alive.
        contentTable.put(iep.getVirtualPath(), iep);
        start();
    }

    @Override
    public WebResourceResponse getDirectResponse(String url) {
        Logger2.debug(url);
        // Only URLs under the current localhost prefix are handled; anything else returns null.
        if (url.startsWith(_localHostPrefix)) {
            // disregard queries in the URL
            int pos = url.indexOf('?');
            if (pos > 0) {
                url = url.substring(0, pos);
            }
            String key = url.substring(_localHostPrefix.length());
            try {
                key = URLDecoder.decode(key, "utf-8");
                IEpubPackage iep = findPackage(key);
                // Paths that match no package are passed to the static content manager as an asset
                // key.
                if (iep == null) {
                    // possibly from assets
                    return _assets.getWebResourceResponse(key);
                } else {
                    // The virtual key is mapped to the package's own path before the stream is
                    // opened.
                    key = iep.getLocalPath(key);
                    IEpubPackage.IStreamInfo si = iep.getStream(key);
                    if (si == null) {
                        Logger2.debug(key);
                        return null;
                    }
                    Logger2.debug(si.toString());
                    InputStream is = si.getStream();
                    // A null stream falls through to the final null return, as does an
                    // IOException.
                    if (is != null) {
                        return new WebResourceResponse(si.getMimeType(), "utf-8", is);
                    }
                }
            } catch (IOException e) {
                Logger2.error(url, e.toString());
            }
        }
        return null;
    }

    @Override
    public String getLocalHostPrefix() {
        return _localHostPrefix;
    }

    @Override
    public String getNonLinearViewerUrlString() {
        return _nonLinearViewerUrlString;
    }

    @Override
    public String getTocViewerUrlString() {
        return _tocViewerUrlString;
    }

    @Override
    public String getViewerUrlString() {
        return _viewerUrl;
    }

    @Override
    public boolean isStarted() {
        return _server.isAlive();
    }

    @Override
    public void removeContent(IEpubPackage iep) {
        contentTable.remove(iep.getVirtualPath());
        // Stopping when the last package goes also stops asset serving until the next addContent.
        if (contentTable.size() == 0 && isStarted()) {
            stop();
        }
        Logger2.debug(iep.getVirtualPath());
    }

    @Override
    public void start() {
        Logger2.debug();
        // A failed start, for example when the port is taken, is only logged, so isStarted keeps
        // returning false.
        if (!isStarted()) {
            try {
                _server.start();
            } catch (IOException e) {
                Logger2.debug();
                e.printStackTrace();
            }
        } else {
            Logger2.debug();
        }
    }

    @Override
    public void stop() {
        _server.stop();
        Logger2.debug();
    }
    
    //================================
    //
    //      L O C A L   H T T P D    
    //
    //================================
    
    public class LocalHTTPD extends NanoHTTPD {

        private String _appPackageName;
        private long _lastUpdateTime;
        private ReaderApplication _app;

        public LocalHTTPD(ReaderApplication app, int port) {
            // Bound to "localhost", so only local clients can connect.
            super("localhost", port);
            try {
                _appPackageName = app.getPackageName();
                PackageInfo packageInfo = app.getPackageManager().getPackageInfo(_appPackageName, 0);
                // If the lookup fails, _lastUpdateTime stays 0 while the package name is already
                // set.
                _lastUpdateTime = packageInfo.lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
            _app = app;
        }

        /**
         * Builds an asset ETag from the path, the app's last update time and its package name, as
         * "path-time-package" hashed to hex. An app update changes the seed, so ETags cached by
         * the WebView stop matching.
         */
        private String calcAssetsHash(String path) {
            String seed = new StringBuilder().append(path).append("-").append(String.valueOf(_lastUpdateTime)).append("-")
                    .append(_appPackageName).toString();
            return String.valueOf(Integer.toHexString(seed.hashCode()));
        }

        
        /**
         * Prepare a response for a content uri 
         * @param session session object
         * @param iep the package where the content resides in 
         * @param key the key (== resource url) used to access the content, prefix for the package
         */
        private Response createContentResponse(IHTTPSession session, IEpubPackage iep, String key) throws Resources.NotFoundException,
                IOException {
            Response resp;
            IHTTPSession sess = session;
            Map<String, String> headers = sess.getHeaders();
            String uri = sess.getUri();

            // The MIME type comes from the key's extension, while the stream below is located from
            // the raw session URI.
            String mimeType = MimeTypeTable.getMimeType(key);
            Logger2.debug(key, uri, mimeType, iep.toString());
            String filePath = iep.getLocalPath(uri);
            IEpubPackage.IStreamInfo si = iep.getStream(filePath);
            if (si == null) {
                return newFixedLengthResponse(Status.NOT_FOUND, "text/html", "<html><body>Not found</body></html>");
            }
            String etag = si.getHashValue();
            long contentLength = si.getContentLength();
            Logger2.debug(contentLength);
            // Content with zero or unknown length is answered as 404.
            if (contentLength > 0) {
                long skipSize = 0;
                long endSize = -1;
                // Header names are looked up in lower case. For "bytes=100-199", skipSize becomes
                // 100 and endSize 199. For "bytes=100-", the second parse throws after skipSize is
                // already 100, so endSize stays -1. For "bytes=-500", the dash is at index 0,
                // nothing is parsed, and the range starts at 0.
                String rangeHeader = headers.get("range");
                if (rangeHeader != null) {
                    Logger2.debug(rangeHeader);
                    if (rangeHeader.startsWith("bytes=")) {
                        rangeHeader = rangeHeader.substring(6);
                        int pos = rangeHeader.indexOf('-');
                        if (pos > 0) {
                            try {
                                skipSize = Long.parseLong(rangeHeader.substring(0, pos));
                                endSize = Long.parseLong(rangeHeader.substring(pos + 1));
                                Logger2.debug(skipSize, endSize);
                            } catch (NumberFormatException nfe) {
                                Logger2.debug(nfe.getMessage(), skipSize, endSize);
                            }
                        }
                    }
                }
                // Any Range header, even one not starting with "bytes=", leads into this
                // partial-content branch.
                if (rangeHeader != null && skipSize >= 0) {
                    Logger2.debug(skipSize);
                    // A start at or past the end, e.g. "bytes=1000-" on 1000 bytes, yields 416
                    // with a Content-Range of "bytes 0-0/1000".
                    if (skipSize >= contentLength) {
                        resp = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                        resp.addHeader("Content-Range", "bytes 0-0/" + contentLength);
                    } else {
                        // An open-ended range runs to the last byte, so "bytes=100-" on 1000 bytes
                        // becomes 100-999.
                        if (endSize < 0) {
                            endSize = contentLength - 1;
                        }
                        InputStream is = null;
                        // HEAD gets the same status and headers but no body stream.
                        if (sess.getMethod() != Method.HEAD) {
                            is = si.getStream();
                            try {
                                // Decrypted streams are positioned with their own seek rather than
                                // skip. A failed seek or skip is only logged, and the response is
                                // still built.
                                if (is instanceof DecryptedInputStream) {
                                    DecryptedInputStream ds = (DecryptedInputStream) is;
                                    ds.seek(1, skipSize);
                                    Logger2.debug(skipSize);
                                } else {
                                    long ret = is.skip(skipSize);
                                    Logger2.debug(skipSize, ret);
                                }
                            } catch (IOException ioe) {
                                Logger2.warn(ioe.getMessage());
                            }
                        }
                        // The length is inclusive at both ends: 100-199 gives 100 bytes, and
                        // 100-999 gives 900.
                        resp = newFixedLengthResponse(Status.PARTIAL_CONTENT, mimeType, is, endSize - skipSize + 1);
                        resp.addHeader("Content-Range", "bytes " + skipSize + "-" + endSize + "/" + contentLength);
                        resp.addHeader("Content-Length", Long.toString(endSize - skipSize + 1));
                    }
                } else if (etag.equals(headers.get("if-none-match"))) {
                    Logger2.debug();
                    resp = newFixedLengthResponse(Status.NOT_MODIFIED, mimeType, "");
                } else {
                    Logger2.debug(uri, mimeType);
                    InputStream is = null;
                    if (sess.getMethod() != Method.HEAD) {
                        is = si.getStream();
                    }
                    // A full 200 response with the package's content length.
                    resp = newFixedLengthResponse(Status.OK, mimeType, is, contentLength);
                    resp.addHeader("Content-Length", Long.toString(contentLength));
                }
                // Every response built for existing content carries the package's hash as its
                // ETag.
                resp.addHeader("ETag", etag);
            } else {
                resp = newFixedLengthResponse(Status.NOT_FOUND, "text/html", "<html><body>Not found</body></html>");
            }
            // Added to every response from this method, including 404.
            resp.addHeader("Accept-Ranges", "bytes");
            return resp;
        }

        /**
         * Diagnostic only: logs the URI for five methods, then all headers and parameters. It runs
         * for every request.
         */
        private void dumpRequest(IHTTPSession session) {
            IHTTPSession sess = session;
            Map<String, String> headers = sess.getHeaders();
            Map<String, String> parms = sess.getParms();
            switch (sess.getMethod()) {
            case DELETE:
                Logger2.debug(sess.getUri());
                break;
            case HEAD:
                Logger2.debug(sess.getUri());
                break;
            case GET:
                Logger2.debug(sess.getUri());
                break;
            case POST:
                Logger2.debug(sess.getUri());
                break;
            case PUT:
                Logger2.debug(sess.getUri());
                break;
            }
            Logger2.debug();
            for (String key : headers.keySet()) {
                Logger2.debug(key, headers.get(key));
            }
            Logger2.debug();
            for (String key : parms.keySet()) {
                Logger2.debug(key, parms.get(key));
            }
            Logger2.debug();
        }

        
        private Response get(IHTTPSession session) {
            IHTTPSession sess = session;
            Map<String, String> headers = sess.getHeaders();
            String uri = sess.getUri();
            String key = uri;
            try {
                // The query is removed from the key used for the MIME type and the asset path. The
                // package lookup uses the full decoded URI.
                int pos = uri.indexOf('?');
                if (pos >= 0) {
                    key = uri.substring(0, pos);
                }
                String mimeType = MimeTypeTable.getMimeType(key);
                // decode the URI coming from web to support special keys with space etc.  
                String path = URLDecoder.decode(uri, "utf-8");
                if (!TextUtils.isEmpty(path)) {
                    IEpubPackage iep = lookupPackage(NanoResourceProvider.this, path);
                    if (iep != null) {
                        Logger2.debug(key);
                        return createContentResponse(session, iep, path);
                    }
                }
                Logger2.debug(key);
                // fall back to internal assets
                if (uri.startsWith("/i18n/_locales/")) {
                    key = "/i18n/locales" + uri.substring(14); // change _locales to 'locales'
                    Logger2.debug();
                }
                String etag = calcAssetsHash(key);
                Response resp;
                // A matching ETag answers 304 without opening the asset.
                if (etag.equals(headers.get("if-none-match"))) {
                    Logger2.debug();
                    resp = newFixedLengthResponse(Status.NOT_MODIFIED, mimeType, "");
                } else {
                    AssetManager am = _app.getResources().getAssets();
                    InputStream is = null;
                    if (session.getMethod() != Method.HEAD) {
                        is = am.open(ASSETS_DIR + key);
                    }
                    Logger2.debug(ASSETS_DIR, key, mimeType);
                    // Chunked, because the asset's length is not looked up.
                    resp = newChunkedResponse(Status.OK, mimeType, is);
                }
                resp.addHeader("ETag", etag);
                return resp;
            } catch (FileNotFoundException fnfe) {
                Logger2.debug(key, fnfe.toString());
                // The key is HTML-encoded before being placed in the error page.
                return newFixedLengthResponse(Status.NOT_FOUND, "text/html", "<html><body>Not found:" + TextUtils.htmlEncode(key) + "</body></html>");
            } catch (IOException ioe) {
                // Any other I/O failure, including one from createContentResponse, becomes 500.
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/html", "<html><body>I/O error</body></html>");
            }
        }

        private Response notYetSupported(IHTTPSession session) {
            // Any method other than GET or HEAD is answered with status 400.
            return newFixedLengthResponse(Status.BAD_REQUEST, "text/html", "<html><body>Method Not Allowed</body></html>");
        }
        
        // ========================================
        // 
        // h t t p d   i n t e r f a c e 
        // 
        // ========================================
        
        
        @Override
        public Response serve(IHTTPSession session) {
            // Every request is logged first. GET and HEAD share one handler, which checks the
            // method itself to decide whether to open a body.
            dumpRequest(session);
            switch (session.getMethod()) {
            case GET:
            case HEAD:
                return get(session);
            default:
                break;
            }
            return notYetSupported(session);
        }
        
    }

}
