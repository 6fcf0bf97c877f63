/*
 * Builds client SSL sockets that trust through one given trust manager. The constructor makes an
 * SSL context for the client role and takes its socket factory. Each createSocket variant
 * delegates to that factory, then passes the socket through harden, which narrows its protocols
 * and cipher suites to the client settings in SslUtils. Sockets from this factory cache their
 * sessions in the same context, which is the cache invalidateExistingSessions searches.
 */
package com.solbevo.vdi.ssl;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Client socket factory whose sockets trust through the given trust manager and use only the
 * protocols and cipher suites configured for the client role (see {@link SslUtils}).
 */
public class HardenedSSLSocketFactory extends SSLSocketFactory {

    private static final Logger log = Logger.getLogger(HardenedSSLSocketFactory.class);

    private final SSLContext sslContext;
    private final SSLSocketFactory factory;

    public HardenedSSLSocketFactory(TrustManager trustManager) {
        try {
            // The context protocol is only the preferred one; harden sets the protocols each
            // socket actually enables.
            sslContext = SSLContext.getInstance(SslUtils.getPreferredProtocol(SslUtils.sslRole.CLIENT));
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the default be used.
            sslContext.init(null, new TrustManager[] {trustManager}, null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create the SSL context: " + e.getMessage(), e);
        }
        // Taken from the same context, so sessions these sockets cache are the ones
        // invalidateExistingSessions can reach.
        factory = sslContext.getSocketFactory();
    }

    /**
     * Invalidates the cached sessions to the host and port, so that the next connection there
     * performs a full handshake and its certificate is checked again.
     */
    public void invalidateExistingSessions(String host, int port) {
        SSLSessionContext sessions = sslContext.getClientSessionContext();
        Enumeration<byte[]> ids = sessions.getIds();
        while (ids.hasMoreElements()) {
            // A session can disappear between listing its id and looking it up, so the lookup may
            // return null.
            SSLSession session = sessions.getSession(ids.nextElement());
            // The host match ignores case and the port must be equal, so "Server.example:443"
            // matches a session to "server.example" on 443. A null host matches nothing.
            if (session != null && session.getPeerPort() == port && host != null
                    && host.equalsIgnoreCase(session.getPeerHost())) {
                log.trace("Invalidating SSL session to {}:{}", host, port);
                session.invalidate();
            }
        }
    }

    /**
     * Sockets that are not SSL sockets are returned unchanged.
     */
    private Socket harden(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            ssl.setEnabledProtocols(SslUtils.getSecureProtocols(SslUtils.sslRole.CLIENT));
            ssl.setEnabledCipherSuites(SslUtils.getCipherSuites(SslUtils.sslRole.CLIENT));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Reports the configured client suites, matching what harden enables, rather than the
        // underlying factory's defaults.
        return SslUtils.getCipherSuites(SslUtils.sslRole.CLIENT);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return harden(factory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers SSL over the already connected socket s; with autoClose, closing the result also
        // closes s.
        return harden(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return harden(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return harden(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return harden(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return harden(factory.createSocket(address, port, localAddress, localPort));
    }
}
