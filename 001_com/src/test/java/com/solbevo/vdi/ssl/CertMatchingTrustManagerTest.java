/*
 * Drives real TLS handshakes against a local server to check how CertMatchingTrustManager, wrapped
 * in HardenedSSLSocketFactory, decides on a self-signed certificate. An anonymous
 * ThumbprintManager backed by two mutable fields stands in for stored trust, so each test sets
 * trusted and matchingDisabled before calling connect. connect fills the thread-local CertContext
 * with host, port and an empty container, runs one handshake and returns the container afterwards.
 * A refusal surfaces as SSLHandshakeException, and its cause carries the specific exception. The
 * context is cleared after every test because it lives on the test thread.
 */
package com.solbevo.vdi.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.commonutils.Thumbprint;

import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * TLS connections to a server with a self-signed certificate: accepted when the certificate's
 * thumbprint is the one trusted for the server, refused when another (or none) is, or when
 * thumbprint matching is off.
 */
class CertMatchingTrustManagerTest {

    /**
     * Thumbprint the fake manager reports for localhost; null means none is stored.
     */
    private Thumbprint trusted;
    private boolean matchingDisabled;
    private final ThumbprintManager manager = new ThumbprintManager() {
        @Override
        public Thumbprint getTrustedThumbprint(String hostname, int port) {
            return "localhost".equals(hostname) ? trusted : null;
        }

        @Override
        public void deleteThumbprint(String hostname, int port) {
            trusted = null;
        }

        @Override
        public boolean isThumbprintMatchingDisabled() {
            return matchingDisabled;
        }
    };

    @AfterEach
    void clearContext() {
        // CertContext is per thread, so a container or host left from one test would otherwise
        // carry into the next test run on the same thread.
        CertContext.removeThreadLocal();
    }

    @Test
    void certificateTrustedByThumbprintIsAccepted() throws Exception {
        KeyPair key = keyPair();
        X509Certificate cert = selfSigned(key, 0);
        // SHA-256 of the very certificate the server will present, so the match should succeed.
        trusted = Thumbprint.of(cert, Thumbprint.Algorithm.SHA_256);

        CertContext.CertContainer container = connect(key, cert);
        assertTrue(container.thumbprintMatched);
        // A self-signed certificate is not valid by chain, so the handshake passes on the
        // thumbprint match while certValid stays false.
        assertFalse(container.certValid);
        assertEquals(cert, container.certificate);
    }

    @Test
    void otherOrMissingThumbprintOrDisabledMatchingIsRefused() throws Exception {
        KeyPair key = keyPair();
        X509Certificate cert = selfSigned(key, 0);

        // Trusts a different certificate, with a new serial and times from a second selfSigned
        // call, hashed with SHA-384, so the served certificate's thumbprint cannot match.
        trusted = Thumbprint.of(selfSigned(key, 0), Thumbprint.Algorithm.SHA_384);
        MismatchedThumbprintException mismatch = assertInstanceOf(MismatchedThumbprintException.class,
                assertThrows(SSLHandshakeException.class, () -> connect(key, cert)).getCause());
        // Both the mismatch and the exception it wraps report the certificate as not trusted.
        assertTrue(mismatch.isNotTrusted() && mismatch.getCause().isNotTrusted());

        trusted = null;
        // With no stored thumbprint the failure is a distinct exception type, not a mismatch.
        assertInstanceOf(NoTrustedThumbprintException.class,
                assertThrows(SSLHandshakeException.class, () -> connect(key, cert)).getCause());

        // with matching off even the trusted thumbprint does not help; an expired certificate
        // is reported as such
        X509Certificate expired = selfSigned(key, -TimeUnit.DAYS.toMillis(400));
        // The shift is minus 400 days and validity ends 30 days after the shifted now, so notAfter
        // lies about 370 days in the past.
        trusted = Thumbprint.of(expired, Thumbprint.Algorithm.SHA_256);
        // A correct thumbprint is present at this point, so the refusal that follows comes from
        // matching being off.
        matchingDisabled = true;
        InvalidCertificateException invalid = assertInstanceOf(InvalidCertificateException.class,
                assertThrows(SSLHandshakeException.class, () -> connect(key, expired)).getCause());
        assertTrue(invalid.isExpired() && invalid.isNotTrusted());
        // Disabled matching yields a plain invalid-certificate result rather than the
        // no-thumbprint subtype, and expiry is not reported as revocation.
        assertFalse(invalid instanceof NoTrustedThumbprintException || invalid.isRevoked());
    }

    /**
     * Serves one handshake with the certificate and connects to it as "localhost".
     */
    private CertContext.CertContainer connect(KeyPair key, X509Certificate cert) throws Exception {
        // An in-memory PKCS12 store, loaded from a null stream, holds the server key and its
        // one-certificate chain under the same password the key manager uses.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", key.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "pw".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; the try closes the server socket once the
        // handshake has ended either way.
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0)) {
            // Accept and the server handshake run on their own thread because the client handshake
            // below blocks the test thread until both sides finish.
            Thread serving = new Thread(() -> {
                try (Socket s = server.accept()) {
                    ((SSLSocket) s).startHandshake();
                } catch (Exception refusedByClient) {
                    // the client's refusal ends the handshake
                }
            });
            serving.start();
            // The outcome is read back from this context afterwards, so it is prepared on the same
            // thread that runs the client handshake.
            CertContext context = CertContext.getThreadLocal();
            context.setCertContainer(new CertContext.CertContainer());
            context.setHostName("localhost");
            context.setPort(server.getLocalPort());
            HardenedSSLSocketFactory factory = new HardenedSSLSocketFactory(new CertMatchingTrustManager(manager));
            try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", server.getLocalPort())) {
                socket.startHandshake();
            } finally {
                // Waits at most five seconds for the server thread, on success or failure, so a
                // stuck server cannot hang the test.
                serving.join(5000);
            }
            // Reached only when the handshake succeeded; a refusal leaves through the exception
            // instead.
            return context.getCertContainer();
        }
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate selfSigned(KeyPair key, long shift) throws Exception {
        // The shift moves the whole validity window; zero gives a certificate valid from a minute
        // ago for 30 days.
        long now = System.currentTimeMillis() + shift;
        X500Name name = new X500Name("CN=localhost");
        // Issuer and subject are the same name and the certificate is signed with its own private
        // key; nanoTime gives each certificate a different serial.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.nanoTime()), new Date(now - 60000), new Date(now + TimeUnit.DAYS.toMillis(30)),
                name, key.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
    }
}
