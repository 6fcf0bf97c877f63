/*
 * Provides one shared SSLSocketFactory whose SSLContext uses a custom trust manager; each socket
 * it creates gets the configured protocols, cipher suites and read timeout, and is wrapped in
 * AdWrappedSslSocket. During a handshake the trust manager builds a PKIX path from the server
 * chain to the configured self-signed root CAs, using configured intermediates plus the
 * certificates the server sent. It can also check expiry, hostname and revocation, and it records
 * the resulting path in the calling thread's AdCertContext. setCaCertificates splits new CA
 * certificates into roots and intermediates and rebuilds the context. Validation failures are
 * thrown only when the context asks for trusted checking.
 */
package com.jaldetro.directory.util;

import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.certutil.HostnameChecker;
import com.jaldetro.directory.certutil.RevocationChecker;
import com.jaldetro.directory.certutil.RevocationCheckerParams;
import com.jaldetro.directory.config.AdSslConfigCallback;
import com.jaldetro.directory.model.AdCertificatePath;
import com.jaldetro.directory.model.AdHostNameIpPair;
import com.jaldetro.directory.service.AdServiceFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;
import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * A {@link SSLSocketFactory} for the Directory Service that validates a TLS/SSL
 * certificate chain and hostname.
 */
public class AdSslSocketFactory extends SSLSocketFactory implements
        HandshakeCompletedListener {

    private static final Logger logger = LogManager.getLogger();
    private static final AdService adService = AdServiceFactory.getInstance().getAdService();
    /**
     * Must stay after adService: static initializers run in textual order, and the constructor
     * calls buildSSLContext, which reads adService.
     */
    private static final AdSslSocketFactory instance = new AdSslSocketFactory();

    private String preferredProtocol;
    private String[] cipherSuites;
    private String[] secureProtocols;

    private SSLSocketFactory wrappedFactory;

    private SSLContext sslContext;

    /**
     * Returned by the trust manager's getAcceptedIssuers; setCaCertificates fills it with the root
     * certificates only.
     */
    private X509Certificate[] acceptedIssuers = new X509Certificate[0];

    /**
     * Self-signed CA certificates (issuer equals subject), copied into a fresh trust key store on
     * every buildSSLContext call; empty until setCaCertificates runs.
     */
    private Collection<X509Certificate> rootCaCertificates = Collections.emptyList();
    /**
     * Non-root CA certificates keyed as "issuer:serial", read on every handshake to seed the
     * intermediate certificate store.
     */
    private Map<String, X509Certificate> intermediateCaCertificates = Collections.emptyMap();

    /**
     * Gets the singleton {@link AdSslSocketFactory} instance.
     */
    public static AdSslSocketFactory getInstance() {
        return instance;
    }

    /**
     * Similar to {@link SSLSocketFactory#getDefault()} except that a new
     * context is not created each time.
     */
    public static synchronized SocketFactory getDefault() {
        // Returns the shared instance rather than building a new SSLContext on each call.
        return instance;
    }

    public AdSslSocketFactory() {
        try {
            sslContext = buildSSLContext();
        } catch (Exception e) {
            logger.error("Can't build SSLContext: " + e.getMessage());
            // Raised as an Error, so a failure while the static instance is created makes
            // initialization of this class fail.
            throw new Error("Can't build SSLContext", e);
        }
        wrappedFactory = sslContext.getSocketFactory();
    }

    /**
     * Re-reads the protocol and cipher configuration on every call, so a rebuild from
     * setCaCertificates also picks up configuration changes.
     */
    private SSLContext buildSSLContext() throws Exception {
        AdSslConfigCallback adSslConfigCb = adService.getAdSslConfigCallback();
        cipherSuites = adSslConfigCb.getClientCipherSuites();
        secureProtocols = adSslConfigCb.getClientSecureProtocols();
        preferredProtocol = adSslConfigCb.getClientPreferredProtocol();

        logger.info("Creating SSLContext with preferredProtocol={}, secureProtocols={}, cipherSuites={}",
                preferredProtocol, secureProtocols, cipherSuites);

        // Create the key store to hold the trusted root CA certificates.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before entries can be added; loading with null creates it
        // empty.
        ks.load(null, null);
        int index = 0;
        for (X509Certificate cert : rootCaCertificates) {
            // Aliases are the running index ("0", "1", ...), which keeps them unique within one
            // build.
            ks.setCertificateEntry("" + (index++), cert);
        }

        // Create the trust manager that validates the certificate chain and
        // hostname, and optionally checks revocation.
        X509ExtendedTrustManager trustManager = new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                    String authType, Socket socket)
                    throws CertificateException {
                // This is a method from X509ExtendedTrustManager.
                checkClientTrusted(chain, authType);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                    String authType, SSLEngine engine)
                    throws CertificateException {
                // This is a method from X509ExtendedTrustManager.
                checkClientTrusted(chain, authType);
            }

            // Client authentication is not supported; both extended client overloads delegate
            // here, so they throw as well.
            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                    String authType) throws CertificateException {
                throw new UnsupportedOperationException(
                        "checkClientTrusted(X509Certificate[], String)");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                    String authType, Socket socket)
                    throws CertificateException {
                // This is a method from X509ExtendedTrustManager.
                List<byte[]> stapledOcspResponses = Collections.emptyList();
                // Stapled OCSP responses can only be read from the in-progress handshake session;
                // for a non-SSL or null socket the list stays empty.
                if (socket instanceof SSLSocket) {
                    SSLSession session = ((SSLSocket) socket).getHandshakeSession();
                    if (session == null) {
                        throw new CertificateException("No handshake session");
                    }

                    if (session instanceof ExtendedSSLSession) {
                        stapledOcspResponses = ((ExtendedSSLSession) session).getStatusResponses();
                    }
                }

                // The socket is passed on so the hostname check can fall back to the peer address
                // when the context holds no discovery host.
                checkServerTrusted(chain, authType, socket, stapledOcspResponses);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                    String authType, SSLEngine engine)
                    throws CertificateException {
                // This is a method from X509ExtendedTrustManager.
                List<byte[]> stapledOcspResponses = Collections.emptyList();
                if (engine != null) {
                    SSLSession session = engine.getHandshakeSession();
                    if (session == null) {
                        throw new CertificateException("No handshake session");
                    }

                    if (session instanceof ExtendedSSLSession) {
                        stapledOcspResponses = ((ExtendedSSLSession) session).getStatusResponses();
                    }
                }

                // A null socket is passed for engines, so the hostname comes only from the
                // context's host/IP pair.
                checkServerTrusted(chain, authType, null, stapledOcspResponses);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                    String authType) throws CertificateException {
                // Without a socket or engine there is no session, so no stapled responses and no
                // socket-based hostname.
                checkServerTrusted(chain, authType, null, Collections.emptyList());
            }

            private void checkServerTrusted(X509Certificate[] chain,
                    String authType, Socket socket,
                    List<byte[]> stapledOcspResponses)
                    throws CertificateException {
                // At least one certificate is needed to decide if it is valid
                // or not.
                if (chain == null || chain.length == 0) {
                    logger.error("checkServerTrusted called with empty certificate chain");
                    throw new IllegalArgumentException("Missing certificate chain");
                }

                // getContext raises the thread's depth and close lowers it, removing the
                // thread-local at zero. Without an outer open context, such as a discovery
                // context, the path recorded below is dropped when this block ends.
                try (AdCertContext certCtx = AdCertContext.getContext()) {
                    try {
                        // Validation runs when trusted checking is on or any root is loaded. A
                        // discovery context turns trusted checking off, so with no roots the chain
                        // is only recorded as untrusted and no error is raised.
                        if (certCtx.isCheckTrusted() || ks.size() != 0) {
                            X509CertSelector selector = new X509CertSelector();
                            X509Certificate endEntityCert = chain[0];
                            // Selecting the exact leaf certificate makes the builder start its
                            // path at chain[0].
                            selector.setCertificate(endEntityCert);

                            // This constructor throws InvalidAlgorithmParameterException when the
                            // key store holds no trusted entries, so with trusted checking on and
                            // no roots the catch below turns that into a CertificateException.
                            PKIXBuilderParameters params = new PKIXBuilderParameters(ks, selector);

                            // revocation will be checked later
                            params.setRevocationEnabled(false);

                            // Check the certificate expiration date if
                            // configured.
                            // Note that "params.setDate(date)" sets date such
                            // that certificate has to be valid at that date.
                            // So, use a date just before expiration so that
                            // validator won't reject an expired certificate.
                            Date now = AdCertificatePath.getCurrentDate();
                            // Without expiry checking, an expired leaf is validated at one hour
                            // before its notAfter. For a notAfter of 12:00, validation time is
                            // 11:00 that day, so the leaf still counts as valid. A leaf that has
                            // not expired keeps the default date, the current time.
                            if (certCtx.isCheckExpired()) {
                                params.setDate(now);
                            } else if (now.after(endEntityCert.getNotAfter())) {
                                Calendar c = Calendar.getInstance();
                                c.setTime(endEntityCert.getNotAfter());
                                c.add(Calendar.HOUR_OF_DAY, -1);

                                params.setDate(c.getTime());
                            }

                            // The leaf must be in a cert store for the builder to find the
                            // selector's target; intermediates sent by the server fill gaps in the
                            // configured set.
                            Collection<X509Certificate> allIntermediateCerts = buildIntermediateCaCerts(chain);
                            CertStoreParameters intermediates = new CollectionCertStoreParameters(allIntermediateCerts);
                            params.addCertStore(CertStore.getInstance("Collection", intermediates));

                            // Validate the certificate chain.
                            CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
                            // Throws CertPathBuilderException when no path reaches a root in the
                            // key store; the catch below handles it.
                            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(params);

                            // Do hostname validation if configured.
                            if (certCtx.isCheckHostname()) {
                                String hostname = null;
                                if (certCtx.getHostNameIpPair() != null) {
                                    hostname = certCtx.getHostNameIpPair().getHostName();
                                    logger.trace("Validating hostname during discovery: {}", hostname);
                                } else if (socket != null && socket.getInetAddress() != null) {
                                    hostname = socket.getInetAddress().getHostName();
                                    logger.trace("Validating hostname: {}", hostname);
                                }

                                if (hostname != null) {
                                    HostnameChecker.getInstance().validate(hostname, endEntityCert);
                                }
                            }

                            // Revocation is checked here because it was disabled in the PKIX
                            // parameters. This runs after path building so the checker gets the
                            // built result along with the stapled responses.
                            if (certCtx.isCheckRevocation()) {
                                RevocationChecker.getInstance()
                                        .validate(
                                            new RevocationCheckerParams()
                                                .setChain(chain)
                                                .setStapledOcspResponses(stapledOcspResponses)
                                                .setPathBuilderResult(result));
                            }

                            // The PKIX CertPath excludes the trust anchor, so the anchor is stored
                            // separately.
                            certCtx.setTrustedCertPath(
                                    (List<X509Certificate>) result.getCertPath().getCertificates(),
                                    result.getTrustAnchor().getTrustedCert());
                        } else {
                            certCtx.setUntrustedCertPath(Arrays.asList(chain));
                        }
                    } catch (Exception e) {
                        // Reading the subject can itself fail on a malformed certificate, so the
                        // debug log has its own guard.
                        try {
                            logger.debug("Certificate with subject={} is not trusted. Reason={}",
                                    chain[0].getSubjectX500Principal().toString(),
                                    e.getMessage());
                        } catch (Exception e1) {
                            // ignore as it is just debug purpose, subject name
                            // can be invalid
                        }

                        // Every failure records the raw server chain, so the context always
                        // reflects the last attempt.
                        certCtx.setUntrustedCertPath(Arrays.asList(chain));

                        // When trusted checking is off, the failure is only logged and the
                        // handshake continues.
                        if (certCtx.isCheckTrusted()) {
                            // Propagate the root exception.
                            if (e instanceof CertificateException) {
                                // An existing CertificateException is rethrown unchanged; others,
                                // such as CertPathBuilderException or
                                // InvalidAlgorithmParameterException, are wrapped below.
                                throw (CertificateException) e;
                            }

                            throw new CertificateException(e);
                        }
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return acceptedIssuers;
            }
        };

        // Falls back to "TLS" when no preferred protocol is configured.
        SSLContext ctx = SSLContext.getInstance(preferredProtocol == null
                ? "TLS"
                : preferredProtocol);
        // Null key managers mean no client certificate is offered; null SecureRandom lets the JSSE
        // provider choose its default.
        ctx.init(null, new TrustManager[] {trustManager}, null);

        return ctx;
    }

    /**
     * Uses the same "issuer:serial" format as setCaCertificates, so a certificate the server sends
     * is matched against a configured one with the same issuer and serial.
     */
    private static String getKey(X509Certificate cert) {
        return getKey(cert.getIssuerX500Principal().toString(), cert);
    }

    private static String getKey(String issuer, X509Certificate cert) {
        // Example: issuer "CN=Issuing CA" and serial 4660 give the key "CN=Issuing CA:4660".
        return issuer + ":" + cert.getSerialNumber().toString();
    }

    private Collection<X509Certificate> buildIntermediateCaCerts(X509Certificate[] chain) {
        // Copies the shared map so additions made for one handshake never leak into the configured
        // intermediates.
        Map<String, X509Certificate> certs = new HashMap<>(intermediateCaCertificates);
        if (chain.length > 0) {
            X509Certificate cert = chain[0];
            certs.putIfAbsent(getKey(cert), cert);
        }

        for (int ii = 1; ii < chain.length; ii++) {
            X509Certificate cert = chain[ii];
            // putIfAbsent keeps the configured certificate when the server sends one with the same
            // key; the log fires only for a newly added one.
            if (certs.putIfAbsent(getKey(cert), cert) == null) {
                // The summary is built by a Supplier, so it is computed only when debug logging is
                // enabled.
                logger.debug("Added intermediate certificate from server chain: {}",
                        new Supplier[] {() -> AdCertUtils.getCertificateSummary(cert)});
            }
        }

        return certs.values();
    }

    /**
     * Sets the CA certificate list.
     */
    synchronized void setCaCertificates(Collection<X509Certificate> certs)
            throws Exception {
        // New collections replace the old ones rather than being cleared. The ConcurrentHashMap
        // can be read by handshakes on other threads, which reach this field through
        // buildIntermediateCaCerts.
        rootCaCertificates = new ArrayList<>();
        intermediateCaCertificates = new ConcurrentHashMap<>();

        for (X509Certificate cert : certs) {
            String issuer = cert.getIssuerX500Principal().toString();
            String subject = cert.getSubjectX500Principal().toString();
            // Issuer equal to subject is the only test for a root; every other certificate becomes
            // an intermediate.
            if (issuer.equals(subject)) {
                rootCaCertificates.add(cert);
            } else {
                intermediateCaCertificates.put(getKey(issuer, cert), cert);
            }
        }

        // Re-initialize the SSL context.
        acceptedIssuers = rootCaCertificates.toArray(
                new X509Certificate[rootCaCertificates.size()]);
        // Rebuilding puts the new roots into a new key store and trust manager; only sockets
        // created after this use them.
        sslContext = buildSSLContext();
        wrappedFactory = sslContext.getSocketFactory();
    }

    /**
     * Registers this factory as handshake listener, restricts protocols and cipher suites only
     * when configured, and applies the service's read timeout. A non-SSL socket is rejected; the
     * createSocket callers then close it.
     */
    private SSLSocket addSocketSecurity(Socket s) throws SocketException {
        if (s instanceof SSLSocket) {
            SSLSocket ss = (SSLSocket) s;

            // Callback listener for the handshake.
            ss.addHandshakeCompletedListener(this);
            if (secureProtocols != null) {
                ss.setEnabledProtocols(secureProtocols);
            }
            if (cipherSuites != null) {
                ss.setEnabledCipherSuites(cipherSuites);
            }
            ss.setSoTimeout(adService.getSocketTimeout());
            return ss;
        } else {
            logger.error("addSocketSecurity called with non-SSL socket");
            throw new IllegalArgumentException("Not an SSLSocket");
        }
    }

    /**
     * Invalidates cached client sessions whose peer port and host match, so the next connection
     * does a full handshake and runs the trust manager again. Only sessions of the current
     * SSLContext are reached, and hostNameIpPair is used without a null check whenever a session's
     * port matches.
     */
    void invalidateSessionsForPeer(AdHostNameIpPair hostNameIpPair, int port) {
        SSLSessionContext ssc = sslContext.getClientSessionContext();

        Enumeration<byte[]> e = ssc.getIds();
        while (e.hasMoreElements()) {
            // getSession can return null when a session was dropped between listing its ID and
            // looking it up.
            SSLSession s = ssc.getSession(e.nextElement());
            if (s != null && s.getPeerPort() == port &&
                    hostNameIpPair.hostnameOrIpEquals(s.getPeerHost())) {
                logger.debug("invalidateSessionsForPeer, invalidating SSL session for {}:{}",
                    s.getPeerHost(), s.getPeerPort());
                try {
                    s.invalidate();
                } catch (Exception ex) {
                    logger.trace("Failed to invalidate SSLSession", ex);
                }
            }
        }
    }

    /**
     * Returns wrapped SSL socket factory.
     */
    public synchronized SSLSocketFactory getWrappedFactory() {
        // Synchronized like setCaCertificates, so readers see the factory from the latest rebuild.
        return wrappedFactory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return getWrappedFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return getWrappedFactory().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException, UnknownHostException {
        Socket s = null;
        try {
            // The raw socket is closed if wrapping or configuring fails, so a half-set-up socket
            // is not left open.
            s = getWrappedFactory().createSocket(host, port);
            return new AdWrappedSslSocket(this, addSocketSecurity(s));
        } catch (Exception e) {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ee) {
                    logger.error("Failed to close socket, error: " +
                            e.getMessage());
                }
            }
            // Precise rethrow lets this Exception variable be thrown from a method that declares
            // only IOException, since the try block throws nothing else checked.
            throw e;
        }
    }

    @Override
    public Socket createSocket(Socket s, String host, int port,
                               boolean autoClose)
            throws IOException {
        Socket ss = null;
        try {
            ss = getWrappedFactory().createSocket(s, host, port, autoClose);
            // Layers TLS over the caller's socket s; closing ss on failure may also close s when
            // autoClose is true.
            return new AdWrappedSslSocket(this, addSocketSecurity(ss));
        } catch (Exception e) {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException ee) {
                    logger.error("Failed to close socket, error: " +
                            e.getMessage());
                }
            }
            throw e;
        }
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // Only the String host forms are supported; callers passing an InetAddress get this
        // exception.
        throw new UnsupportedOperationException("createSocket(InetAddress, int)");
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort)
            throws IOException, UnknownHostException {
        Socket s = null;
        try {
            s = getWrappedFactory().createSocket(host, port, localHost,
                    localPort);
            // Same close-on-failure handling as the other createSocket overloads, with an explicit
            // local bind address and port.
            return new AdWrappedSslSocket(this, addSocketSecurity(s));
        } catch (Exception e) {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ee) {
                    logger.error("Failed to close socket, error: " +
                            e.getMessage());
                }
            }
            throw e;
        }
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        // The InetAddress form with a local binding is unsupported for the same reason as the
        // two-argument InetAddress form.
        throw new UnsupportedOperationException(
                "createSocket(InetAddress, int, InetAddress, int)");
    }

    @Override
    public Socket createSocket() throws IOException {
        Socket s = null;
        try {
            // The socket is unconnected; protocol, cipher and timeout settings are applied now,
            // and the handshake happens only after the caller connects.
            s = getWrappedFactory().createSocket();

            return new AdWrappedSslSocket(this, addSocketSecurity(s));
        } catch (Exception e) {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ee) {
                    logger.error("Failed to close socket, error: " +
                            e.getMessage());
                }
            }
            throw e;
        }
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        // Gathers details only at trace level; any failure while reading them is logged rather
        // than thrown out of the listener.
        if (logger.isTraceEnabled()) {
            // Print useful info about the connection.
            try {
                logger.trace("Handshake completed for {}. Using protocol {} and cipher suite {}.",
                        event.getSocket().getRemoteSocketAddress(),
                        event.getSession().getProtocol(), event.getCipherSuite());
            } catch (Exception e) {
                logger.trace("Handshake completed. Caught exception", e);
            }
        }
    }
}
