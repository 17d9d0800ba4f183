package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the push registration host (not part of the app): a small HTTPS server on
 * 127.0.0.1 that takes POST /register/... and POST /unregister/... as the app's RegistrationManager
 * sends them, records each call and keeps the set of registered device tokens. A call without the
 * X-PRC-DATE and X-PRC-SIGNATURE headers or without a device_token is refused with 400. The server
 * holds a self-signed certificate for 127.0.0.1; trustFromThisProcess makes this JVM's
 * HttpsURLConnection accept it. The app reaches it through the push settings' "push_host" value
 * (host() gives it).
 */
public final class PushHostServer {

    /** One register or unregister call as the host received it. */
    public static final class Call {
        public final String kind;
        public final String path;
        public final String deviceToken;
        public final String body;

        Call(String kind, String path, String deviceToken, String body) {
            this.kind = kind;
            this.path = path;
            this.deviceToken = deviceToken;
            this.body = body;
        }
    }

    private static final char[] PASSWORD = "standin".toCharArray();
    /** PKCS#12 key store: an EC key and a self-signed certificate for 127.0.0.1 and localhost. */
    private static final String KEY_STORE = "MIIEFAIBAzCCA74GCSqGSIb3DQEHAaCCA68EggOrMIIDpzCCAS4GCSqGSIb3DQEHAaCCAR8EggEbMIIBFzCCARMGCyqGSIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBRSq9R93H6hcCyd+zfIbAWiYEQV5QICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEKriQg5xsUbwcxJRlQlsDtoEUFwRmpKFtXXflfbkkdqwM0LDvlX8+8ZLM/63BooezT7ghbZjz3oOty+jsmRpArKNhj/2ADKrT9ReNoYtIf0wy4V5E/8XooLuvUW3UFF/0DfyMUQwHwYJKoZIhvcNAQkUMRIeEABwAHUAcwBoAGgAbwBzAHQwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzE3MTIxNjE5MTCCAnEGCSqGSIb3DQEHBqCCAmIwggJeAgEAMIICVwYJKoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQphhxNk0Z2q2SGEijQNGWlzidfiAICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEFuzEDltiqgYVFrBGrAcpjmAggHgrfmJVmne42f3C5jTIE2naExYkNFEBJ+UedJ//gQ8QNLsXN8pf9yxbz/VcQI50Unf+wqt1FOrOCu87sfeUFHPWYkiuuQJt8OzmkmH2jmgfVBIkVxbav/Pa3zwSBpYD3T6njzbuTZlsNdamf7kGJnA9vsX3tfMQyCN6oKIygtFIpwy5shzHsY2mtbPDouo46uGlQc8OqGElKEzN5Cn3n6y9ufnQgz8l9lJLMIDFI6rAj/U5KLhJh/PG5Qch5OLr2Ta5szlqTowD5yVfFE3PVtEdueW5IOBJFkGxCAI3qqocLdUr0M1ZNGnZ3dspaHfP/hbQSj4DewxDJGhrjFp31Wola8ERhL3A/r6zP7ZGabnkxST5ZQaoGBpFKD+b7RWaTTswBZyJXDv0dq2EwURFJi5IWy6wgnVNBu3/imZ43OIPMgDJTOkvPSBJsVsMVRzk1AvcfWnIRdLx6A6+s95yZqvhXZjX2S2p/DOBvrr3aTovosrJOkYudUls6RyDE4atO/npVO/4tB2XeFdtVZOC6F6KEUcW/GSRx28ae/ag/qCXx7mBEoNLfX+uhYauIilqgZUdq8WmF27ChHgjCWzPAONbvb7kdWx24tIvKAUGuTNrglMunRcwzr4Se+c0rO1pcHeME0wMTANBglghkgBZQMEAgEFAAQgPCn7b2DkM3Jc4hGWDQ6GUhY5+P+uikZnFjziHkOh9A0EFL5Xc2dzP/ajl7+bQe5TbhtFSP97AgInEA==";

    private final HttpsServer server;
    private final KeyStore keyStore;
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private final Set<String> registered = Collections.synchronizedSet(new LinkedHashSet<String>());

    private PushHostServer(HttpsServer server, KeyStore keyStore) {
        this.server = server;
        this.keyStore = keyStore;
    }

    /** Starts the host on 127.0.0.1 at a free port. */
    public static PushHostServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEY_STORE)), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        PushHostServer host = new PushHostServer(server, keyStore);
        server.createContext("/", host::handle);
        server.start();
        return host;
    }

    /** The value for the app's push host setting, "127.0.0.1:port". */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<Call>(calls);
        }
    }

    public Set<String> registeredTokens() {
        synchronized (registered) {
            return new LinkedHashSet<String>(registered);
        }
    }

    /**
     * Makes HttpsURLConnection in this JVM trust this host's certificate as well as the ones the
     * JVM already trusts.
     */
    public void trustFromThisProcess() {
        LocalTrust.trust(keyStore);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String kind = path.startsWith("/register/") ? "register" : path.startsWith("/unregister/") ? "unregister" : null;
        if (kind == null || !"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String token;
        try {
            token = new JSONObject(body).optString("device_token", "");
        } catch (Exception e) {
            token = "";
        }
        if (token.isEmpty() || exchange.getRequestHeaders().getFirst("X-PRC-DATE") == null
                || exchange.getRequestHeaders().getFirst("X-PRC-SIGNATURE") == null) {
            reply(exchange, 400, "{\"error\":\"bad request\"}");
            return;
        }
        calls.add(new Call(kind, exchange.getRequestURI().toString(), token, body));
        if (kind.equals("register")) {
            registered.add(token);
        } else {
            registered.remove(token);
        }
        reply(exchange, 200, "{\"result\":\"ok\"}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
