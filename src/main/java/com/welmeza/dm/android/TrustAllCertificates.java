/*
 * X509TrustManager that passes client and server checks to the platform's default trust manager,
 * built fresh on each call from the installed CA store, and reports no accepted issuers.
 * installTrustAllSsl separately builds a TLS SSLContext from the platform default trust managers,
 * which it caches in a static field. It then makes that context's socket factory the default for
 * HttpsURLConnection instances created afterwards. It does not use this class's own checks.
 */
package com.welmeza.dm.android;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllCertificates implements X509TrustManager {

    /**
     * One empty array shared by every getAcceptedIssuers call.
     */
    private static final X509Certificate[] acceptedIssuers = new X509Certificate[] {};
    /**
     * Filled by the first successful installTrustAllSsl call and reused after that. It stays null
     * if the factory could not be set up.
     */
    private static TrustManager[] trustManagers;

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates,
                                   String s) throws CertificateException {
        // If the platform manager cannot be built, a CertificateException is thrown, so the chain
        // is rejected rather than accepted.
        platformTrustManager().checkClientTrusted(x509Certificates, s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager().checkServerTrusted(chain, authType);
    }

    /** The platform's own trust manager, which verifies a chain against the installed CAs. */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            trustManagerFactory.init((KeyStore) null);
            // The first manager the factory returns is cast to X509TrustManager.
            return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }

    public static void installTrustAllSsl() {
        // The managers are built once per process; later calls reuse the cached array.
        if (trustManagers == null) {
            try {
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                trustManagers = trustManagerFactory.getTrustManagers();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered; a new SecureRandom seeds
            // the context.
            sslContext.init(null, trustManagers, new java.security.SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Replaces the process-wide default, so HttpsURLConnection instances created after this
        // call use this context's factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
