package standin;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Part of the stand-in servers (stubs/): makes this JVM's HTTPS clients trust the self-signed keys of
 * the stand-ins started on this machine, as well as what the system trusts. Each server adds its own
 * key, so the store and the push host can run side by side.
 */
public final class LocalTrust {
    private static final List<X509TrustManager> trusted = new ArrayList<X509TrustManager>();

    private LocalTrust() {
    }

    /** Adds the certificates of {@code keyStore} to what this JVM's HTTPS clients accept. */
    public static synchronized void trust(KeyStore keyStore) {
        try {
            trusted.add(managerFor(keyStore));
            final X509TrustManager system = managerFor(null);
            final List<X509TrustManager> own = new ArrayList<X509TrustManager>(trusted);
            X509TrustManager any = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    system.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    for (X509TrustManager tm : own) {
                        try {
                            tm.checkServerTrusted(chain, authType);
                            return;
                        } catch (CertificateException notThisOne) {
                            // try the next key
                        }
                    }
                    system.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return system.getAcceptedIssuers();
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {any}, null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("cannot trust the stand-in's key", e);
        }
    }

    private static X509TrustManager managerFor(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }
}
