package com.welmeza.dm.android;

import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class TrustAllCertificatesTest {
    /** A self-signed certificate that no installed CA vouches for. */
    private static final String UNKNOWN_SERVER = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIBSjCB8aADAgECAghHkzLcgsxODjAKBggqhkjOPQQDAjAZMRcwFQYDVQQDEw51\n"
            + "bmtub3duLXNlcnZlcjAgFw0yNjEyMTcwMzEwMjlaGA8yMTI2MTEyMzAzMTAyOVow\n"
            + "GTEXMBUGA1UEAxMOdW5rbm93bi1zZXJ2ZXIwWTATBgcqhkjOPQIBBggqhkjOPQMB\n"
            + "BwNCAATZY6bZzzvpI1Pc6YTE+ngF0YYXfXb+FgrDhxGqvZW5KHLKQzmtchiXw+bM\n"
            + "ZeAI+NaYyn28l90LfMuCUr6Hyi8XoyEwHzAdBgNVHQ4EFgQUYffX0nIRnmCSPiYG\n"
            + "2iQLBe+ZZSAwCgYIKoZIzj0EAwIDSAAwRQIgZyn6Xhp4Ee0V8QN1n0AZ/8ehZF9y\n"
            + "e4Xrq8aMbVarKOMCIQDktkEOSXY95vD2rlgNCrPM8GoW2BpDgTSn50heWFcb0w==\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void aServerCertificateNoCaVouchesForIsRefused() throws Exception {
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(UNKNOWN_SERVER.getBytes(StandardCharsets.US_ASCII)));
        assertThrows(CertificateException.class,
                () -> new TrustAllCertificates().checkServerTrusted(new X509Certificate[] {certificate}, "ECDHE_ECDSA"));
    }
}
