package standin.store;

import fi.iki.elonen.NanoHTTPD;

import standin.LocalTrust;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the store's Web API (the host the region settings name under "webAPI"), run on this
 * machine (127.0.0.1) by the start class and the tests. It speaks HTTPS with a self-signed key made
 * at start; {@link #trustThisServer()} lets this JVM's HTTPS clients accept it.
 * <ul>
 * <li>sign-in (authenticateUser): accepts any non-empty user and password (or auth token) and
 * hands back a fresh token;</li>
 * <li>device association and activation (the registration reply, clientAssociation,
 * clientDisassociation): always refused, as a licence server would; a download request (mbbs/download)
 * is answered in the download's reply form with the same refusal, so nothing is ever granted;</li>
 * <li>entitlements: unpaid, no purchases unless a caller adds one with {@link #addEntitlement}; the
 * listing (entitlements/ebook) is served page by page (ridx, ipr), a page past the end is empty;</li>
 * <li>markups, notes and reading positions: stored as sent and given back;</li>
 * <li>notices, history, keep list, items, new publications, free list, recommendations, rewards,
 * system configuration and URI conversion: served from this server's data, empty by default;</li>
 * <li>the home-screen widget's banner feed (/banner.xml): the entries in {@link #banners}, empty by
 * default; the banner images the feed names are served as plain placeholder images.</li>
 * <li>the sign-in screen's store config (/store/config): the banner a caller adds with
 * {@link #addSignInBanner}, whose image it serves, none by default.</li>
 * </ul>
 * Request signatures are not checked; the APIs of a signed-in user need a token this server handed
 * out (sa_token). Every request is recorded in {@link #requests}.
 */
public class StoreServer extends NanoHTTPD {

    public static final String USER_NS = "http://api.readerstore.draratro.com/api/ns/v1/userInfo";
    public static final String CAT_NS = "http://api.readerstore.draratro.com/api/ns/v1/cat";
    public static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    public static final String OPENSEARCH_NS = "http://a9.com/-/spec/opensearch/1.1/";
    public static final String REWARDS_NS = "http://api.readerstore.draratro.com/api/ns/v1/pointsTotalRewards";

    /** Registration result the licence side answers with: the device may not be registered. */
    public static final int REGISTRATION_REFUSED = -50509;
    /** Error code for association requests on a device that no user holds. */
    public static final int NOT_ASSOCIATED = -50511;
    /** Error code of a sign-in without user and password. */
    public static final int BAD_ID_OR_PASSWORD = -20500;

    /** Error code for a request whose token this server did not hand out. */
    public static final int NEED_TOKEN = -20011;
    /** The APIs that answer only a signed-in user (a token from authenticateUser). */
    private static final List<String> NEEDS_SIGN_IN = java.util.Arrays.asList("markups", "notes", "readingPositions",
            "entitlements", "recommendations", "pointsTotalRewards", "allpurpose", "clientDisassociation");

    private static final String PASSWORD = "standin";
    /** The entitlement listing the app pages through (HandleEntitlement's content id "ebook"). */
    private static final String LISTING = "ebook";

    private static StoreServer shared;

    /** "METHOD path?query" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Users signed in, by token. */
    public final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());
    /** Markups (and notes) by content id, then by markup id: the entry as the app sent it. */
    public final Map<String, Map<String, StoredEntry>> markups = new HashMap<String, Map<String, StoredEntry>>();
    public final Map<String, Map<String, StoredEntry>> notes = new HashMap<String, Map<String, StoredEntry>>();
    /** Reading positions by content id: the attributes of the last readingPosition sent. */
    public final Map<String, Map<String, String>> readingPositions = new HashMap<String, Map<String, String>>();
    /** Purchases, by entitlement id: an Atom entry each. */
    public final Map<String, String> entitlements = new LinkedHashMap<String, String>();
    /** Items of the JSON lists under allpurpose/rsc/NAME, by NAME. */
    public final Map<String, List<String>> lists = new HashMap<String, List<String>>();
    /** Entries of the banner feed (entry elements with id, banner-detail link and banner image media). */
    public final List<String> banners = new ArrayList<String>();
    /** Atom entries of the recommendations feed. */
    public final List<String> recommendations = new ArrayList<String>();
    /** Reward point entries: {validity, points}. */
    public final List<String[]> rewards = new ArrayList<String[]>();
    /** The sign-in screen's banner image and the time it was added (ms), none until a caller adds one. */
    public byte[] signInBanner;
    public long signInBannerAdded;
    /** Children of the system configuration and URI conversion replies. */
    public String systemConfig = "";
    public String uriConversion = "";

    private int counter;

    /** One stored markup or note. */
    public static class StoredEntry {
        public final String id;
        public final String xml;
        public final String serverUpdated;

        StoredEntry(String id, String xml, String serverUpdated) {
            this.id = id;
            this.xml = xml;
            this.serverUpdated = serverUpdated;
        }
    }

    /** The port the bundled region settings (assets/multi_region.xml) name for the store. */
    public static final int DEFAULT_PORT = 18080;

    private static KeyStore keyStore;

    /**
     * The server of this JVM, started the first time it is asked for, on the port the bundled
     * region settings name (the app reloads them from assets/multi_region.xml, so no other port
     * would be reached). When another program holds that port, this stops with a message that says so.
     */
    public static synchronized StoreServer shared() throws IOException {
        if (shared == null) {
            StoreServer server = new StoreServer(DEFAULT_PORT);
            try {
                server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            } catch (IOException taken) {
                throw new IOException("The store stand-in needs port " + DEFAULT_PORT + " on 127.0.0.1, the port the region"
                        + " settings (assets/multi_region.xml, webAPI) name, but another program holds it: stop that program"
                        + " (another start or test run) and start again", taken);
            }
            server.trustThisServer();
            shared = server;
        }
        return shared;
    }

    public StoreServer(int port) throws IOException {
        super("127.0.0.1", port);
        try {
            synchronized (StoreServer.class) {
                if (keyStore == null) {
                    keyStore = makeKeyStore();
                }
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);
            makeSecure(serverContext.getServerSocketFactory(), null);

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot set up TLS: " + e, e);
        }
    }

    /**
     * An RSA key and self-signed certificate for 127.0.0.1, made with the JDK's keytool once per
     * JVM (the file is named in a system property, so every class loader of the JVM uses the same
     * key and the JVM-wide trust stays valid).
     */
    private static KeyStore makeKeyStore() throws Exception {
        String path = System.getProperty("standin.store.keystore");
        if (path == null || !new File(path).exists()) {
            File file = File.createTempFile("standin-store", ".p12");
            file.delete();
            file.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "store", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "7", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            path = file.getPath();
            System.setProperty("standin.store.keystore", path);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    /** Makes this JVM's default HTTPS clients accept this server's certificate too. */
    public void trustThisServer() {
        LocalTrust.trust(keyStore);
    }

    /** The value for the region setting "webAPI": host, port and path, no scheme. */
    public String webApiHost() {
        return "127.0.0.1:" + getListeningPort() + "/webapi/";
    }

    public String baseUrl() {
        return "https://" + webApiHost();
    }

    /** Adds a purchase; entryXml is an Atom entry whose id is the entitlement id. */
    public synchronized void addEntitlement(String id, String entryXml) {
        entitlements.put(id, entryXml);
    }

    /** Adds the sign-in screen's banner: the store config names this image, updated now. */
    public synchronized void addSignInBanner(byte[] image) {
        signInBanner = image;
        signInBannerAdded = System.currentTimeMillis();
    }

    public synchronized void addListItem(String name, String json) {
        list(name).add(json);
    }

    private List<String> list(String name) {
        List<String> l = lists.get(name);
        if (l == null) {
            l = new ArrayList<String>();
            lists.put(name, l);
        }
        return l;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String query = session.getQueryParameterString();
        requests.add(session.getMethod() + " " + uri + (query != null ? "?" + query : ""));
        try {
            String body = readBody(session);
            if (uri.equals("/store/config") || uri.equals("/store/config/banner")) {
                return storeConfig(uri);
            }
            if (uri.equals("/banner.xml")) {
                return bannerFeed();
            }
            if (!uri.startsWith("/webapi/")) {
                Response image = bannerImage(uri);
                return image != null ? image : xml(Response.Status.NOT_FOUND, error(-1, "not found"));
            }
            String[] path = uri.substring("/webapi/".length()).split("/");
            String api = path[0];
            synchronized (this) {
                if (NEEDS_SIGN_IN.contains(api) && !tokens.containsKey(session.getParms().get("sa_token"))) {
                    if (api.equals("allpurpose")) {
                        return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json",
                                "{\"errors\":[{\"errorCode\":\"" + NEED_TOKEN + "\",\"message\":\"sign-in needed\"}]}");
                    }
                    return xml(Response.Status.UNAUTHORIZED, error(NEED_TOKEN, "sign-in needed"));
                }
                switch (api) {
                    case "authenticateUser":
                        return authenticate(body);
                    case "mbbs":
                        return path.length > 1 && path[1].equals("download") ? downloadRefused() : registration();
                    case "clientAssociation":
                    case "clientDisassociation":
                        return xml(Response.Status.FORBIDDEN, error(NOT_ASSOCIATED, "device association refused"));
                    case "markups":
                        return markupApi(markups, session, path, body);
                    case "notes":
                        return markupApi(notes, session, path, body);
                    case "readingPositions":
                        return readingPositionApi(session, path, body);
                    case "entitlements":
                        return entitlementsFeed(path.length > 1 ? path[1] : null, intParam(session, "ridx", 1),
                                intParam(session, "ipr", 100));
                    case "recommendations":
                        return xml(Response.Status.OK, feed("recommendations", null, recommendations, 1, 100));
                    case "pointsTotalRewards":
                        return xml(Response.Status.OK, rewardsReply());
                    case "systemConfig":
                        return xml(Response.Status.OK, "<systemConfig>" + systemConfig + "</systemConfig>");
                    case "uriConversion":
                        return xml(Response.Status.OK, "<uriConversion>" + uriConversion + "</uriConversion>");
                    case "allpurpose":
                        if (path.length > 2) {
                            List<String> items = list(path[2]);
                            return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"result\":["
                                    + String.join(",", items) + "],\"count\":\"" + items.size() + "\",\"totalCount\":\""
                                    + items.size() + "\"}");
                        }
                        break;
                    default:
                        break;
                }
            }
            return xml(Response.Status.NOT_FOUND, error(-1, "not found"));
        } catch (Exception e) {
            return xml(Response.Status.INTERNAL_ERROR, error(-1, String.valueOf(e)));
        }
    }

    private static String readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        if (length == null) {
            return "";
        }
        int n = Integer.parseInt(length.trim());
        byte[] buf = new byte[n];
        int off = 0;
        InputStream in = session.getInputStream();
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r < 0) {
                break;
            }
            off += r;
        }
        return new String(buf, 0, off, StandardCharsets.UTF_8);
    }

    private Response xml(Response.IStatus status, String xml) {
        return newFixedLengthResponse(status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
    }

    private static String error(int code, String message) {
        return "<errorResponse xmlns:cor=\"http://api.readerstore.draratro.com/api/ns/v1/core\"><cor:error code=\"" + code
                + "\"><cor:message>" + escape(message) + "</cor:message></cor:error></errorResponse>";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static Document parse(String body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(Element parent, String ns, String name) {
        NodeList l = parent.getElementsByTagNameNS(ns, name);
        return l.getLength() > 0 ? l.item(0).getTextContent().trim() : "";
    }

    private static String serialize(Node node) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(w));
        return w.toString();
    }

    // ---- sign-in and device association ----

    private Response authenticate(String body) throws Exception {
        Element root = parse(body).getDocumentElement();
        String token = text(root, USER_NS, "authToken");
        String user = text(root, USER_NS, "user");
        String password = text(root, USER_NS, "password");
        if (!token.isEmpty() && tokens.containsKey(token)) {
            user = tokens.get(token);
        } else if (user.isEmpty() || password.isEmpty()) {
            return xml(Response.Status.UNAUTHORIZED, error(BAD_ID_OR_PASSWORD, "user and password are needed"));
        }
        String accessToken = UUID.randomUUID().toString();
        tokens.put(accessToken, user);
        return xml(Response.Status.OK, "<authenticationResponse xmlns=\"" + USER_NS + "\">"
                + "<user><id>" + escape(user) + "</id></user>"
                + "<security><accessToken>" + accessToken + "</accessToken>"
                + "<accessSecret>" + UUID.randomUUID() + "</accessSecret>"
                + "<legacyToken>" + accessToken + "</legacyToken>"
                + "<mbbsUri>" + baseUrl() + "mbbs/registration</mbbsUri>"
                + "<authType>password</authType></security></authenticationResponse>");
    }

    /** The registration reply: the device is refused. */
    private Response registration() {
        return xml(Response.Status.OK, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ReplyRegistration><StoreID></StoreID><ATURL></ATURL><ResultCode>" + REGISTRATION_REFUSED
                + "</ResultCode></ReplyRegistration></soap:Body></soap:Envelope>");
    }

    /** The download reply: the device is not registered, so the download is refused and no product listed. */
    private Response downloadRefused() {
        return xml(Response.Status.OK, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ReplyDownload><SVCUID></SVCUID><StoreID></StoreID><ResultCode>" + REGISTRATION_REFUSED
                + "</ResultCode></ReplyDownload></soap:Body></soap:Envelope>");
    }

    // ---- markups and notes ----

    private Map<String, StoredEntry> entriesOf(Map<String, Map<String, StoredEntry>> store, String contentId) {
        Map<String, StoredEntry> m = store.get(contentId);
        if (m == null) {
            m = new LinkedHashMap<String, StoredEntry>();
            store.put(contentId, m);
        }
        return m;
    }

    private Response markupApi(Map<String, Map<String, StoredEntry>> store, IHTTPSession session, String[] path, String body)
            throws Exception {
        if (path.length < 2) {
            return xml(Response.Status.BAD_REQUEST, error(-1, "content id missing"));
        }
        Map<String, StoredEntry> entries = entriesOf(store, path[1]);
        if (session.getMethod() == Method.GET) {
            String lm = session.getParms().get("lm");
            int ridx = intParam(session, "ridx", 1);
            int ipr = intParam(session, "ipr", 100);
            List<String> ids = new ArrayList<String>(entries.keySet());
            List<String> changed = new ArrayList<String>();
            for (StoredEntry e : entries.values()) {
                if (lm == null || e.serverUpdated.compareTo(lm) > 0) {
                    changed.add(e.xml);
                }
            }
            return xml(Response.Status.OK, feed(path[1], "<cat:idList>" + String.join(",", ids) + "</cat:idList>", changed, ridx, ipr));
        }
        // A POST stores the entries it carries; an entry with no markup type (a delete request)
        // removes the markup of that id. DELETE removes the listed entries too.
        Document doc = parse(body);
        NodeList list = doc.getElementsByTagNameNS(ATOM_NS, "entry");
        List<String> reply = new ArrayList<String>();
        for (int i = 0; i < list.getLength(); i++) {
            Element entry = (Element) list.item(i);
            String id = path.length > 2 ? path[2] : text(entry, ATOM_NS, "id");
            boolean removal = session.getMethod() == Method.DELETE
                    || entry.getElementsByTagNameNS(USER_NS, "markupType").getLength() == 0;
            if (removal) {
                entries.remove(id);
                continue;
            }
            if (id.isEmpty() || id.equals("null")) {
                id = "m" + (++counter);
            }
            StoredEntry old = entries.get(id);
            setChild(doc, entry, ATOM_NS, "id", id);
            setChild(doc, entry, CAT_NS, "cat:etag", "e" + (++counter));
            String created = old != null ? text(parse(old.xml).getDocumentElement(), USER_NS, "svcCreateDate") : "";
            setChild(doc, entry, USER_NS, "usr:svcCreateDate", created.isEmpty() ? now() : created);
            StoredEntry stored = new StoredEntry(id, serialize(entry), now());
            entries.put(id, stored);
            reply.add(stored.xml);
        }
        return xml(Response.Status.OK, feed(path[1], null, reply, 1, Math.max(1, reply.size())));
    }

    /** Sets the text of the first child element with this name, adding the element if missing. */
    private static void setChild(Document doc, Element parent, String ns, String qname, String value) {
        String local = qname.contains(":") ? qname.substring(qname.indexOf(':') + 1) : qname;
        Node child = parent.getFirstChild();
        while (child != null) {
            if (child instanceof Element && ns.equals(child.getNamespaceURI()) && local.equals(child.getLocalName())) {
                child.setTextContent(value);
                return;
            }
            child = child.getNextSibling();
        }
        Element e = doc.createElementNS(ns, qname);
        e.setTextContent(value);
        parent.appendChild(e);
    }

    private static int intParam(IHTTPSession session, String name, int fallback) {
        try {
            return Integer.parseInt(session.getParms().get(name));
        } catch (Exception e) {
            return fallback;
        }
    }

    /** An Atom feed of the entries from the 1-based index start, at most perPage of them. */
    private static String feed(String id, String extra, List<String> entries, int start, int perPage) {
        StringBuilder b = new StringBuilder();
        b.append("<feed xmlns=\"").append(ATOM_NS).append("\" xmlns:usr=\"").append(USER_NS).append("\" xmlns:cat=\"")
                .append(CAT_NS).append("\" xmlns:openSearch=\"").append(OPENSEARCH_NS).append("\">")
                .append("<id>").append(escape(id)).append("</id><updated>").append(now()).append("</updated>");
        if (extra != null) {
            b.append(extra);
        }
        b.append("<openSearch:totalResults>").append(entries.size()).append("</openSearch:totalResults>")
                .append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>")
                .append("<openSearch:itemsPerPage>").append(perPage).append("</openSearch:itemsPerPage>");
        for (int i = Math.max(0, start - 1); i < entries.size() && i < start - 1 + perPage; i++) {
            b.append(entries.get(i));
        }
        return b.append("</feed>").toString();
    }

    // ---- reading positions ----

    private Response readingPositionApi(IHTTPSession session, String[] path, String body) throws Exception {
        if (session.getMethod() == Method.GET) {
            StringBuilder b = new StringBuilder("<readingPositions xmlns=\"" + USER_NS + "\" xmlns:cat=\"" + CAT_NS + "\">");
            String id = path.length > 1 ? path[1] : null;
            Map<String, String> pos = id != null ? readingPositions.get(id) : null;
            if (pos != null) {
                b.append("<cat:content id=\"").append(escape(id)).append("\"><readingPosition");
                for (Map.Entry<String, String> a : pos.entrySet()) {
                    b.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
                }
                b.append("/></cat:content>");
            }
            return xml(Response.Status.OK, b.append("</readingPositions>").toString());
        }
        Document doc = parse(body);
        NodeList contents = doc.getDocumentElement().getElementsByTagNameNS("*", "content");
        for (int i = 0; i < contents.getLength(); i++) {
            Element content = (Element) contents.item(i);
            NodeList positions = content.getElementsByTagNameNS("*", "readingPosition");
            if (positions.getLength() == 0) {
                continue;
            }
            Element p = (Element) positions.item(0);
            Map<String, String> attrs = new LinkedHashMap<String, String>();
            for (int a = 0; a < p.getAttributes().getLength(); a++) {
                Node attr = p.getAttributes().item(a);
                attrs.put(attr.getNodeName(), attr.getNodeValue());
            }
            readingPositions.put(content.getAttribute("id"), attrs);
        }
        return xml(Response.Status.OK, "<readingPositions xmlns=\"" + USER_NS + "\"/>");
    }

    // ---- purchases and feeds from the data ----

    /**
     * One entitlement by its id, or the listing of a kind (entitlements/ebook, every purchase here
     * being an e-book) a page at a time from the 1-based index ridx: a page past the end is empty.
     */
    private Response entitlementsFeed(String id, int ridx, int ipr) {
        List<String> entries = new ArrayList<String>();
        if (id != null && !id.equals(LISTING)) {
            String e = entitlements.get(id);
            entries.add(e != null ? e : "<entry><cat:code>404</cat:code></entry>");
            ridx = 1;
            ipr = 1;
        } else {
            entries.addAll(entitlements.values());
        }
        return xml(Response.Status.OK, feed("entitlements", null, entries, ridx, ipr));
    }

    /** The banner feed in the form the widget reads, with the Content-MD5 the widget compares. */
    private synchronized Response bannerFeed() throws Exception {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed>" + String.join("", banners) + "</feed>";
        Response r = newFixedLengthResponse(Response.Status.OK, "application/xml", body);
        r.addHeader("Content-MD5", java.util.Base64.getEncoder().encodeToString(
                java.security.MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8))));
        return r;
    }

    /**
     * The store config in the form the sign-in screen reads: a result list whose item holds the banner's
     * image address per screen density and its update time; an empty list when no banner was added.
     * /store/config/banner is the banner's image.
     */
    private synchronized Response storeConfig(String uri) {
        if (uri.endsWith("/banner")) {
            return signInBanner == null ? xml(Response.Status.NOT_FOUND, error(-1, "not found"))
                    : newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(signInBanner), signInBanner.length);
        }
        String items = "";
        if (signInBanner != null) {
            String image = "\"https://127.0.0.1:" + getListeningPort() + "/store/config/banner\"";
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);
            items = "{\"banner\":{\"2x\":" + image + ",\"3x\":" + image + ",\"4x\":" + image
                    + ",\"lastUpdateTm\":\"" + f.format(new Date(signInBannerAdded)) + "\"}}";
        }
        int count = items.isEmpty() ? 0 : 1;
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"result\":[" + items + "],\"count\":\""
                + count + "\",\"totalCount\":\"" + count + "\"}");
    }

    /** A banner image the feed names: a plain placeholder, a 480x240 PNG of one solid colour per image; null for others. */
    private synchronized Response bannerImage(String path) throws IOException {
        if (!String.join("", banners).matches("(?s).*url=\"https?://[^/\"]*" + java.util.regex.Pattern.quote(path) + "\".*")) {
            return null;
        }
        int[] pixels = new int[480 * 240];
        java.util.Arrays.fill(pixels, new int[] {0x3366CC, 0x339966, 0xCC6633, 0x993399}[Math.floorMod(path.hashCode(), 4)]);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(480, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 480, 240, pixels, 0, 480);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png.toByteArray()), png.size());
    }

    private String rewardsReply() {
        StringBuilder b = new StringBuilder("<pointsTotalRewards xmlns=\"" + REWARDS_NS + "\"><updated>" + now()
                + "</updated><name></name><unit></unit>");
        long total = 0;
        for (String[] r : rewards) {
            total += Long.parseLong(r[1]);
        }
        b.append("<points>").append(total).append("</points>");
        for (String[] r : rewards) {
            b.append("<entry><validity>").append(escape(r[0])).append("</validity><points>").append(escape(r[1]))
                    .append("</points></entry>");
        }
        return b.append("</pointsTotalRewards>").toString();
    }
}
